/*
 * A callback that DownloadActivity invokes on the UI thread once the content folder is in place.
 */
package com.renmelor.download;

public interface IDownloadActivity
{
	/** Reports where the content is; result Activity.RESULT_OK means success, any other value failure. */
	void onResult(String assetPath, int result);
}
