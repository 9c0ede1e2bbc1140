package com.renmelor.download;

public interface IDownloadActivity
{
	/** Reports where the content is; result -1 means success, any other value failure. */
	void onResult(String assetPath, int result);
}
