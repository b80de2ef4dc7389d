/*
 * Holds one shared, ordered list of parsers and gives each scanned text to them in turn. The first
 * parser that returns without a ParseException decides the result, so the order of registration
 * sets priority.
 */
package com.lanlevan.component.qrcode.result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 二维码扫描结果解析 工厂
 */
public class ScanParseFactory {

    private List<IScanResultParse> parseList = new ArrayList<>();

    private static ScanParseFactory instance = null;

    private ScanParseFactory() {

    }

    public static ScanParseFactory getInstance() {
        if (instance == null) {
            synchronized (ScanParseFactory.class) {
                if (instance == null) {
                    instance = new ScanParseFactory();
                }
            }
        }
        return instance;
    }

    /**
     * Parsers are appended and duplicates are kept, so an earlier registration is tried first and
     * a duplicate is asked twice.
     */
    public void addParser(IScanResultParse parser) {
        parseList.add(parser);
    }

    /**
     * 传入扫码结果值，返回识别后的指定实现类
     */
    public ScanResult parse(String input) throws ParseException {
        // Each parser is asked in turn; ParseException only when none can read the input.
        Iterator<IScanResultParse> iterator = parseList.iterator();
        while (iterator.hasNext()) {
            IScanResultParse parser = iterator.next();

            try {
                // Whatever the parser returns, null included, ends the search. Only a
                // ParseException moves on to the next parser.
                return parser.parse(input);
            } catch (ParseException ignored) {
            }
        }
        throw new ParseException("不能识别的二维码");
    }
}
