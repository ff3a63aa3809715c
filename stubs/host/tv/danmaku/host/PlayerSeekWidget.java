// Stand-in for the host app's player seek bar (the real host can't run here): a SeekBar whose
// class is named as the host names its player bars.
package tv.danmaku.host;

import android.content.Context;
import android.widget.SeekBar;

public class PlayerSeekWidget extends SeekBar {
    public PlayerSeekWidget(Context context) { super(context); }
}
