// Stand-in for CameraX's PreviewView (androidx.camera is not served): the TextureView the camera
// preview of the zxing-lite stand-in is shown in.
package androidx.camera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * CameraX's own PreviewView extends FrameLayout; this stub is a TextureView instead.
 */
public class PreviewView extends TextureView {
    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
