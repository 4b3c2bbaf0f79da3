package com.valteza.callback;

/**
 * Commands to a download; DownloadStateCallBack hears how it goes.
 */
public interface ProgressCallBack {

	void downloadStart();

	void downloadStop();

	void downloadContinue();

	void downloadDelete();

	interface DownloadStateCallBack {
		void downloadSuccess();

		void downloadFailure();

		/** progress in percent, 0 to 100. */
		void downloading(int progress);
	}
}
