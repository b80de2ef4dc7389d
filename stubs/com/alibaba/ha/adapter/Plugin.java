// Stand-in for the AliHa crash reporter SDK's plug-in names (a service, not served).
package com.alibaba.ha.adapter;

public enum Plugin {
    crashreporter
}
