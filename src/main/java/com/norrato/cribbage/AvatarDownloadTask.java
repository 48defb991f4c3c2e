/*
 * Loads one player's avatar bitmap in the background behind a progress dialog. It then passes the
 * bitmap to the subclass's onAvatarFinished on the UI thread, after the dialog is closed.
 */
package com.norrato.cribbage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

public abstract class AvatarDownloadTask extends AsyncTask<Long, Integer, Bitmap>
{
	private static final String TAG = AvatarDownloadTask.class.getSimpleName();

    protected ProgressDialog progressDialog = null;
	protected Activity activity;
    public long playerId;
	
	public AvatarDownloadTask(Activity act) {
		activity = act;
	}

	@Override
	protected void onPreExecute() {
        // activity must be non-null here, because it is used without a check.
        if (progressDialog == null && !activity.isFinishing())
            progressDialog = ProgressDialog.show(activity, null, "Downloading profile image...");
	}

	@Override
	public Bitmap doInBackground(Long... playerId) {
		// Only the first id is used; it is kept in the public field so onAvatarFinished can tell
		// which player the bitmap belongs to.
		this.playerId = playerId[0];
		return AvatarLoader.loadAvatarBitmap(activity, this.playerId, true, true);
	}
	
	@Override
	public void onPostExecute(Bitmap bitmap) {
        dismissProgress();
		onAvatarFinished(bitmap);
	}

    protected void dismissProgress()
    {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            progressDialog = null;
        }
    }
	
	abstract public void onAvatarFinished(Bitmap bitmap);
}
