/*
 * Lists the recorded videos in the Mobi-I folder on external storage, each with a thumbnail taken
 * from the .jpg of the same name when one can be decoded. Rows have checkboxes through
 * FileInfoAdapterWithCheckBox. The delete button asks for confirmation and then removes, for each
 * checked video, the .avi, its .jpg and its _R.avi rear-camera file, and drops the rows from the
 * list. Tapping a row plays that video in VideoActivity.
 */
package org.dallarel.leopardboxnew;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

public class FileDeleteViewActivity extends ListActivity
{
	FileInfoAdapterWithCheckBox m_adapter;
	private ArrayList<FileInfo> fileList;
	private DialogInterface.OnClickListener deleteYesListener;
	private DialogInterface.OnClickListener deleteNoListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filedelete);
		
		fileList = new ArrayList<FileInfo>();
		
		String sdPath=Environment.getExternalStorageDirectory().getAbsolutePath();
		sdPath =sdPath+"/"+"Mobi-I";
		Log.i("org.dallarel.leopardboxnew","Path "+sdPath);
		File dir = new File(sdPath);
		// mkdir creates only the last folder, so listing an empty new folder gives no rows.
		if(!dir.exists())
		{
			dir.mkdir();
		}

	    File[] files=dir.listFiles(); 
	    FileInfo fileInfo = null;
	    Bitmap orgImage;

	   // listFiles gives null when the folder cannot be read, and the list is then empty.
	   for(int i=0; files != null && i < files.length; i++)
	   {
	        File file = files[i];
	        
	        // Rear-camera files such as a_R.avi are left out because they are reached through
	        // their front file a.avi, and deleting a.avi deletes them too.
	        if (file.isFile() && ((file.getName().contains(".avi")) == true) && ((file.getName().contains("_R.avi")) != true))
	        {
	        	// replace changes every ".avi" in the name, e.g. a.avi becomes a.jpg.
	        	String replacedJPGFileName = file.getName().replace(".avi",".jpg");
	        	String sdJPGFileName = sdPath + "/" + replacedJPGFileName;

	        	orgImage = BitmapFactory.decodeFile(sdJPGFileName);
	        	
	        	if(orgImage != null)
	        	{
		        	// The thumbnail is forced to 160x120 whatever the image's aspect ratio.
		        	Bitmap resizeImage = Bitmap.createScaledBitmap(orgImage,  160, 120, true);

		        	if(resizeImage != null)
		        	{
		        		fileInfo = new FileInfo(file.getName(), file.length(), resizeImage);
		        	}
		        	else
		        	{
		        		fileInfo = null;
		        	}
	        	}
	        	else
	        	{
	        		// Without a decodable .jpg the row is built without a thumbnail.
	        		fileInfo = new FileInfo(file.getName(), file.length());
	        	}
	        	fileList.add(fileInfo);
	        }
	    }
		
		ListView lv = getListView();

		// The adapter shares fileList, so removing entries from fileList and calling
		// notifyDataSetChanged updates the rows.
		m_adapter = new FileInfoAdapterWithCheckBox(this, R.layout.rowcb, fileList);
        this.setListAdapter(m_adapter);
		
	    lv.setItemsCanFocus(false);
	    // Allows several rows to be checked at once for a single delete.
	    lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		Button cancelBtn = (Button)findViewById(R.id.fileDeleteCancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View V) 
			{
				// 종료함
				FileDeleteViewActivity.this.finish();
			}
		});
		
		Button deleteBtn = (Button)findViewById(R.id.fileDeleteBtn);
		deleteBtn.setOnClickListener(new View.OnClickListener() 
		{
		  @Override
		  public void onClick(View V) 
		  {
			  
			  // 선택한 파일들 삭제함
			  ArrayList<FileInfo> fileInfoList = m_adapter.getCheckedFileList();
			  
			  // With nothing checked only a toast is shown and no dialog opens.
			  if(fileInfoList.size() == 0)
			  {
				  String text = getResources().getString(R.string.AlertSelectFile);					                    
				  Toast.makeText(getApplicationContext(), text, 1000).show();
			  }
			  else
			  {
				  Log.i("org.dallarel.leopardboxnew","file Count "+fileInfoList.size());
				  for(int i=0;i< fileInfoList.size(); i++)
				  {
					  Log.i("org.dallarel.leopardboxnew","file Name "+fileInfoList.get(i).getFileName());
				  }
			      // Built anew on each press so it deletes the selection captured at that moment,
			      // not whatever is checked when the dialog is answered.
			      deleteYesListener = new DialogInterface.OnClickListener() 
			      {							    	
			    	  public void onClick(DialogInterface dialog, int id) 
			    	  {
			    		  String sdPath=Environment.getExternalStorageDirectory().getAbsolutePath();														    		

			    		  sdPath =sdPath+"/"+"Mobi-I";
			    		  
			    		  for(int i=0;i< fileInfoList.size(); i++)
			    		  {
			    			  File file = new File(sdPath+"/"+fileInfoList.get(i).getFileName());
			    			  File jpgFile = new File(sdPath+"/"+fileInfoList.get(i).getFileName().replace(".avi",".jpg"));
			    			  // 후방 카메라 화일도 함께 삭제
			    			  File rearFile = new File(sdPath+"/"+fileInfoList.get(i).getFileName().replace(".avi","_R.avi"));
			    			  
			    			  // Each file is deleted only if present, so a video without a .jpg or
			    			  // a rear file is still removed.
			    			  if(file.exists())
			    				  file.delete();

			    			  if(jpgFile.exists())
			    				  jpgFile.delete();
			    			  
			    			  if(rearFile.exists())
			    				  rearFile.delete();
			    			  
			    			  fileList.removeAll(fileInfoList);
			    			  m_adapter.notifyDataSetChanged();
			    		  }
			    	  }
			      };
				    
			      deleteNoListener = new DialogInterface.OnClickListener() 
			      {							    	
			    	  public void onClick(DialogInterface dialog, int id) 
			    	  {
			    		  dialog.cancel();
			    	  }
			      };
				    
			      String text = getResources().getString(R.string.AlertDeleteFile);
			      String textDel = getResources().getString(R.string.ButtonDelete);
				
				
			      ShowMessageYesNo(textDel, text, deleteYesListener, deleteNoListener);
			  }

		  }
		});
	}
	
	public void ShowMessageYesNo(String title, String message, DialogInterface.OnClickListener YesListener, DialogInterface.OnClickListener NoListener)
	{
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);	
		// Not cancelable, so the back key cannot close the dialog and the user must answer yes or
		// no.
		alertBuilder.setMessage(message).setCancelable(false).setPositiveButton(android.R.string.yes, YesListener).
		setNegativeButton(android.R.string.no, NoListener);
		
		AlertDialog alert = alertBuilder.create();
		alert.setTitle(title);
		alert.setIcon(R.drawable.le_icon);
		alert.show();		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{		
		// position indexes fileList directly because the adapter shows that same list in the same
		// order.
		FileInfo fileInfo = fileList.get(position);
		Bundle extras = new Bundle();
		// VideoActivity gets the full path under the key "title", in the folder listed above.
		extras.putString("title", Environment.getExternalStorageDirectory().getAbsolutePath()+"/Mobi-I/"+fileInfo.getFileName());
  		  
  		Intent intent = new Intent(this, VideoActivity.class);
  		intent.putExtras(extras);
  		  
  		startActivity(intent);
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	  {
		  // Inflate the menu; this adds items to the action bar if it is present.
		  getMenuInflater().inflate(R.menu.filemenu, menu);
		  return true;
	  }
	  
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	  {
		 
		  // Only the fileDeleteMenu item is reported as handled, and all other items fall through
		  // as unhandled.
		  boolean result = false;
	  
		  switch (item.getItemId()) 
		  {
		  	case R.id.fileDeleteMenu:
		  		result = true;
	  		break;
	  
		  	default:
		  		break;
		  	}
	  
	  	return result;
	  }

}
