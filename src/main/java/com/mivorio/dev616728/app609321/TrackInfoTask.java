package com.mivorio.dev616728.app609321;

import android.os.AsyncTask;

// The screens keep whichever track info task runs, to cancel it when its dialog goes.
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
