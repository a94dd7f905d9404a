/*
 * Downloads one recorded video from a device over ClientSocket into the Mobi-I folder on external
 * storage, then offers to play it. It can also save a thumbnail and, when two live channels are
 * reported, a rear-camera file. onCreate reads the title, folder and image extras and wires two
 * buttons whose labels form a three-state machine set by the setStatus methods. The download
 * button starts BackgroundTask, which runs the socket protocol off the main thread and reports
 * each packet through publishProgress. On cancel or error the task deletes any partly written
 * files and returns -1, and Cancel and Back both ask for confirmation while it runs.
 */
package org.dallarel.leopardboxnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

public class DownloadActivity extends Activity {

	ProgressBar progress;
	TextView textViewProgress, textViewFileName;
	private Button executeBtn, cancelBtn;
	BackgroundTask task = null;
	int value, folderType;
	String title = null, folderName = null;
	Context context;

	String DOWNLOAD, PLAY, CANCEL;

	/**
	 * Set by the task as each output file is opened, so the cleanup step deletes only the files
	 * this run created.
	 */
	File aviFile = null, jpgFile = null;
	File rearFile = null;

	/**
	 * Rebuilt on every Cancel or Back press so the dialog acts on the current task.
	 */
	private DialogInterface.OnClickListener cancelYesListener,
			cancelNoListener;

	/**
	 * Idle state: Download is offered and Cancel is disabled, so Cancel cannot be pressed before a
	 * task exists.
	 */
	private void setStatusDownloadBefore() {
		executeBtn.setText(DOWNLOAD);
		executeBtn.setEnabled(true);

		cancelBtn.setText(CANCEL);
		cancelBtn.setEnabled(false);
	}

	/**
	 * While running only Cancel is active, which keeps a second task from being started.
	 */
	private void setStatusDownloading() {
		executeBtn.setText(DOWNLOAD);
		executeBtn.setEnabled(false);

		cancelBtn.setText(CANCEL);
		cancelBtn.setEnabled(true);

	}

	/**
	 * After the task ends, with or without error, the first button switches to Play and Cancel
	 * stays enabled to leave the screen.
	 */
	private void setStatusDownloadFinished() {
		executeBtn.setText(PLAY);
		executeBtn.setEnabled(true);

		cancelBtn.setText(CANCEL);
		cancelBtn.setEnabled(true);
	}

	/**
	 * Builds the path the same way the task names the saved file: the title is cut right after its
	 * first .avi, so clip.aviXY becomes Mobi-I/clip.avi under the external storage root.
	 */
	private void startVideo() {
		Bundle bundle = new Bundle();
		int index = this.title.indexOf(".avi");
		String fileNameString = this.title.substring(0, index + 4);
		bundle.putString("title", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mobi-I/" + fileNameString);
		Intent play = new Intent(DownloadActivity.this, VideoActivity.class);
		play.putExtras(bundle);
		startActivity(play);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download);
		myApp = ((MyApp) getApplicationContext());
		context = this;

		DOWNLOAD = getResources().getString(R.string.ButtonDownload);
		PLAY = getResources().getString(R.string.ButtonPlay);
		CANCEL = getResources().getString(R.string.AlertCancel);

		textViewProgress = (TextView) findViewById(R.id.downloadProgressInfo);
		textViewFileName = (TextView) findViewById(R.id.downloadFileName);
		progress = (ProgressBar) findViewById(R.id.progress);

		executeBtn = (Button) findViewById(R.id.downloadStartBtn);
		executeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The action depends on which label the status methods last set: Download starts a
				// new task, Play opens the saved video.
				if (executeBtn.getText() == DOWNLOAD) {

					setStatusDownloading();
					task = new BackgroundTask();
					task.execute(100);
				} else if (executeBtn.getText() == PLAY) {
					startVideo();
				}
			}
		});

		cancelBtn = (Button) findViewById(R.id.downloadCancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel is enabled only after a task was created; when that task is no longer
				// running, the press simply closes the screen.
				if (task.getStatus() == AsyncTask.Status.RUNNING) {
					cancelYesListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Checked again because the task may have finished while the dialog
							// was open.
							if (task.getStatus() == AsyncTask.Status.RUNNING) {
								task.cancel(true);
								// Closes 3 s later, while the task stops, without holding the main thread.
								executeBtn.postDelayed(new Runnable() {
									public void run() {
										finish();
									}
								}, 3000);
							}
						}
					};

					cancelNoListener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					};
				
					String cancelDownloadText = getResources().getString(R.string.AlertCancelDownload);  
					ShowMessageYesNo("Download", cancelDownloadText,  cancelYesListener, cancelNoListener);
				} else {
					finish();
				}
			}
		});
		title = getIntent().getStringExtra("title");
		folderName = getIntent().getStringExtra("folder_name");
		Log.i("org.dallarel.leopardboxnew", "folder Name " +folderName );
		// Integer.parseInt throws if the folder_type extra is missing or not numeric, so callers
		// must always pass it.
		folderType = Integer.parseInt(getIntent().getStringExtra("folder_type"));
		Log.i("org.dallarel.leopardboxnew", "folder Type " + folderType);
		textViewFileName.setText(title);

		// The preview image is optional and is scaled to a fixed 320x240 whatever its original
		// aspect.
		byte[] byteArray = getIntent().getByteArrayExtra("img_data");
		if(byteArray != null)
		{
			Bitmap loadBmp = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			Bitmap loadSmallBmp = Bitmap.createScaledBitmap(loadBmp, 320, 240, true);			
			ImageView downLoadImage = (ImageView) findViewById(R.id.download_image);
			downLoadImage.setImageBitmap(loadSmallBmp);
		}
		setStatusDownloadBefore();

	}

	
	/**
	 * Not cancelable, so the dialog closes only through Yes or No; the title argument becomes the
	 * dialog title, not the message.
	 */
	public void ShowMessageYesNo(String title, String msg, DialogInterface.OnClickListener YesListener, DialogInterface.OnClickListener NoListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg)
			       .setCancelable(false)
			       .setPositiveButton(android.R.string.yes, YesListener)   
			       .setNegativeButton(android.R.string.no, NoListener);

	 	AlertDialog alert = builder.create();
	 	alert.setTitle(title);

		alert.setIcon(R.drawable.ic_launcher);
		alert.show();  
	}
	
	/**
	 * No task yet uses the default back action, a running task asks for confirmation, and a
	 * finished or cancelled one just closes.
	 */
	public void onBackPressed() {
		if (task != null) {
			if (task.getStatus() == AsyncTask.Status.RUNNING) {
				cancelYesListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (task.getStatus() == AsyncTask.Status.RUNNING) {
							task.cancel(true);
							// Closes 2 s later, while the task stops, without holding the main thread.
							executeBtn.postDelayed(new Runnable() {
								public void run() {
									finish();
								}
							}, 2000);
						}
					}
				};

				cancelNoListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				};
			
				String cancelDownloadText = getResources().getString(R.string.AlertCancelDownload);  
				ShowMessageYesNo("Download", cancelDownloadText,  cancelYesListener, cancelNoListener);
			} else {
				finish();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The result is the last progress value reported by the device, or -1 after a cancel or any
	 * error.
	 */
	class BackgroundTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			// Clears the bar before each run so a restarted download starts from zero.
			value = 0;
			progress.setProgress(value);
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			int work_progress = 0;
			int sleepCount = 0;
			String filePath;
			String fileNameString;
			String sdFileName;
			String jpg_sdFileName;
			FileOutputStream fileOutput;

			RemoteFileTransferInfo remoteFileTransferInfo;

			filePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			filePath = filePath + "/" + "Mobi-I";

			boolean FirstTimeDownloadLoop = true;
			boolean isRunning = true;
			boolean isError = false;
			// Both branches keep the title up to and including its first .avi; the thumbnail
			// reuses that name with .jpg.
			if(DownloadActivity.this.folderType == 0){
				Log.i("org.dallarel.leopardboxnew", "title : " + DownloadActivity.this.title);
				int index = DownloadActivity.this.title.indexOf(".avi");
				fileNameString = DownloadActivity.this.title.substring(0, index+4);
			}
			else
			{
				int index = DownloadActivity.this.title.indexOf(".avi");
				fileNameString = DownloadActivity.this.title.substring(0, index+4);
			}
			String jpgFileNameString = fileNameString.replace(".avi", ".jpg");
			sdFileName = filePath + "/" + fileNameString;
			jpg_sdFileName = filePath + "/" + jpgFileNameString;
			Log.i("org.dallarel.leopardboxnew", " sdFileName "+ sdFileName);

			// The video file is opened before connecting, so a failed connection still leaves an
			// empty file, which the cleanup below deletes.
			try {
				fileOutput = new FileOutputStream(sdFileName);
			} catch (Exception e) {
				Log.i("org.dallarel.leopardboxnew", " File I/O Exception");
				return -1;
			}
			aviFile = new File(sdFileName);

			// Order matters: the start-download command, then the requested title, then a stream
			// of header-plus-packet frames from the device.
			boolean ret = ClientSocket.connectServer(context);

			if (ret) {
				
				ClientSocket.sendCommandStartFileDownload();

				ClientSocket.sendFileDownloadInfo(DownloadActivity.this.title);

				Log.i("org.dallarel.leopardboxnew", "start Download");

				// Each pass reads one RemoteFileTransferInfo header, then either finishes on
				// remain_size 0 or copies packet_size bytes into the file.
				downloadLoop:
				while (!isCancelled() && isRunning) {

					try {
						sleepCount = 0;
						remoteFileTransferInfo = new RemoteFileTransferInfo();

						// Waits for a full header; about 5000 one-millisecond sleeps (roughly five
						// seconds or more) without one counts as a timeout and an error.
						while (ClientSocket.socketInputStream.available() < remoteFileTransferInfo.getSizeOfSelf()) {
							if (sleepCount < 5000) {
								Thread.sleep(1);
								sleepCount++;
							} else {
								isRunning = false;
								isError = true;

								if (fileOutput != null)
									fileOutput.close();

								Log.i("org.dallarel.leopardboxnew",
										" completed!!!! ");
								break downloadLoop;
							}
						}

						sleepCount = 0;
						remoteFileTransferInfo
								.readDataBy(ClientSocket.socketInputStream);

						// JPG

						if ((remoteFileTransferInfo.jpg_attached == 1)
								&& FirstTimeDownloadLoop) {
							Log.i("org.dallarel.leopardboxnew",
									" JPG sdFileName " + jpg_sdFileName);
							FileOutputStream jpgFileOutput;
							try {
								jpgFileOutput = new FileOutputStream(
										jpg_sdFileName);
							} catch (Exception e) {
								Log.i("org.dallarel.leopardboxnew",
										" File I/O Exception");
								isError = true;
								break;
							}
							jpgFile = new File(jpg_sdFileName);

							while (ClientSocket.socketInputStream.available() < remoteFileTransferInfo.jpg_size) {
								if (sleepCount < 5000) {
									Thread.sleep(1);
									sleepCount++;
								} else {
									isRunning = false;
									isError = true;

									if (jpgFileOutput != null)
										jpgFileOutput.close();

									break downloadLoop;
								}
							}

							sleepCount = 0;
							byte[] jpgData = new byte[remoteFileTransferInfo.jpg_size];
							ClientSocket.socketInputStream.readFully(jpgData, 0,
									remoteFileTransferInfo.jpg_size);

							jpgFileOutput.write(jpgData, 0, jpgData.length);
							jpgFileOutput.flush();
							jpgFileOutput.close();
							Log.i("org.dallarel.leopardboxnew",
									" JPG File Save OK>>>>");

							FirstTimeDownloadLoop = false;
						}

						// AVI

						work_progress = remoteFileTransferInfo.work_progress;

						// remain_size 0 marks the end of the video and that header carries no
						// packet, so the file is closed before anything else is read.
						if (remoteFileTransferInfo.remain_size == 0) {
							fileOutput.flush();
							fileOutput.close();
							Log.i("org.dallarel.leopardboxnew",
									" completed!!!! ");
							// with two channels, the rear camera file follows
							if (myApp.getLiveChannelCount() == 2) {
								// For a title such as clip.aviXY, the replace gives clip_R.aviXY
								// and dropping two characters gives clip_R.avi, which is both
								// requested and used as the local name.
								String rearTitle = title.replace(".avi",
										"_R.avi");
								rearTitle = rearTitle.substring(0,
										rearTitle.length() - 2);
								Log.i("org.dallarel.leopardboxnew",
										"rearTitle : " + rearTitle + "length:"
												+ rearTitle.length());

								int index = rearTitle.indexOf(".avi");
								String tempRearTitle = rearTitle.substring(0,
										index + 4);

								String sdRearFileName = filePath + "/"
										+ tempRearTitle;

								// The same connection is reused: a new start command and the rear
								// title, then frames of the same format are read in rearLoop.
								ClientSocket.sendCommandStartFileDownload();

								ClientSocket.sendFileDownloadInfo(rearTitle);

								sleepCount = 0;
								ClientSocket.socketOutputStream.flush();
								FileOutputStream rearFileOutput;
								try {
									rearFileOutput = new FileOutputStream(
											sdRearFileName);
									rearFile = new File(sdRearFileName);
								} catch (Exception e) {
									Log.i("org.dallarel.leopardboxnew",
											" File I/O Exception");
									isError = true;
									break;
								}
								rearLoop:
								while (!isCancelled() && isRunning) {

									try {
										sleepCount = 0;

										while (ClientSocket.socketInputStream
												.available() < remoteFileTransferInfo
												.getSizeOfSelf()) {
											if (sleepCount < 5000) {
												Thread.sleep(1);
												sleepCount++;
											} else {
												isRunning = false;
												isError = true;

												if (rearFileOutput != null) {
													rearFileOutput.close();
													File rearTemp = new File(
															sdRearFileName);
													rearTemp.delete();
												}

												Log.i("org.dallarel.leopardboxnew",
														" completed!!!! ");
												break rearLoop;
											}
										}

										sleepCount = 0;
										remoteFileTransferInfo
												.readDataBy(ClientSocket.socketInputStream);
										
										// A total_size of 0 means the device has no rear file; the
										// empty local file is deleted and this does not count as
										// an error.
										if(remoteFileTransferInfo.total_size == 0)
										{
											isError = false;

											if (rearFileOutput != null) {
												rearFileOutput.close();
												File rearTemp = new File(
														sdRearFileName);
												rearTemp.delete();
											}
											
											Log.i("org.dallarel.leopardboxnew",
													" completed!!!! ");

											break;
										}

										work_progress = remoteFileTransferInfo.work_progress;

										if (remoteFileTransferInfo.remain_size == 0) {
											isRunning = false;

											rearFileOutput.flush();
											rearFileOutput.close();
											Log.i("org.dallarel.leopardboxnew",
													" completed!!!! ");

											break;
										}

										byte[] data = new byte[remoteFileTransferInfo.packet_size];
										while (ClientSocket.socketInputStream
												.available() < remoteFileTransferInfo.packet_size) {
											if (sleepCount < 5000) {
												Thread.sleep(1);
												sleepCount++;
											} else {
												Log.i("org.dallarel.leopardboxnew",
														"File download Error!!!! ");
												isError = true;
												isRunning = false;

												if (rearFileOutput != null)
													rearFileOutput.close();

												break rearLoop;
											}
										}

										// Reads only after available() has reported the whole
										// packet_size.
										ClientSocket.socketInputStream.read(
												data, 0, data.length);
										rearFileOutput.write(data, 0,
												data.length);
										publishProgress(work_progress);

									} catch (Exception e) {
										isRunning = false;
										isError = true;
										Log.i("org.dallarel.leopardboxnew",
												" File I/O Exception");
										break rearLoop;
									}
								}
								rearFileOutput.close();
							}
							// Leaves downloadLoop at the end of the video whether or not a rear
							// file was fetched.
							break;
						}

						byte[] data = new byte[remoteFileTransferInfo.packet_size];
						// Same timeout as for the header, applied to the packet body.
						while (ClientSocket.socketInputStream.available() < remoteFileTransferInfo.packet_size) {
							if (sleepCount < 5000) {
								Thread.sleep(1);
								sleepCount++;
							} else {
								Log.i("org.dallarel.leopardboxnew",
										"File download Error!!!! ");
								isError = true;
								isRunning = false;

								if (fileOutput != null)
									fileOutput.close();

								break downloadLoop;
							}
						}

						ClientSocket.socketInputStream.read(data, 0,
								data.length);
						fileOutput.write(data, 0, data.length);
						publishProgress(work_progress);

					} catch (Exception e) {
						isRunning = false;
						isError = true;
						Log.i("org.dallarel.leopardboxnew", " Exception");
						break;
					}
				}
			} else {
				isRunning = false;
				isError = true;
			}
			// On cancel, any error or a failed connection, the device is told to stop, the socket
			// is dropped and every file created in this run is deleted, so no partial download is
			// kept.
			if (isCancelled() || isError || ret == false) {
				ClientSocket.sendCommandStopFileDownload();
				ClientSocket.disconnect();

				try {
					fileOutput.close();
				} catch (Exception e) {
				}

				if (aviFile != null)
					aviFile.delete();

				if (jpgFile != null)
					jpgFile.delete();

				if (rearFile != null)
					rearFile.delete();

				// -1 is the error marker that onPostExecute checks.
				work_progress = -1;
			}

			return work_progress;
		}

		/**
		 * Runs on the main thread with each packet's work_progress value.
		 */
		protected void onProgressUpdate(Integer... progress) {
			DownloadActivity.this.progress.setProgress(progress[0]);
			textViewProgress.setText("Current Progress : " + progress[0].toString());
		}

		/**
		 * With result -1 only the text differs; the buttons still move to the finished state.
		 */
		protected void onPostExecute(Integer result) {
			DownloadActivity.this.progress.setProgress(0);

			if (result == -1) {
				DownloadActivity.this.textViewProgress.setText("Download Error !! ");
			} else
				DownloadActivity.this.textViewProgress.setText("Current Progress : 100");

			setStatusDownloadFinished();

		}

		/**
		 * Called instead of onPostExecute once cancel takes effect, returning the screen to the
		 * idle state.
		 */
		public void onCancelled() {
			DownloadActivity.this.progress.setProgress(0);
			DownloadActivity.this.textViewProgress.setText("Current Progress");
			setStatusDownloadBefore();
		}
	}

	/**
	 * Supplies the live channel count that decides whether a rear file is fetched.
	 */
	MyApp myApp;
}
