package com.dravolia;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a long toast instead of the info dialog.
 */
final class Radio255881$18 implements Runnable
{
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    final Radio255881 outer;

    Radio255881$18(Radio255881 radio)
    {
        super();
        outer = radio;
    }
}
