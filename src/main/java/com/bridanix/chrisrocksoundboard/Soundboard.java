/*
 * Plays short audio clips from a grid of buttons and lets the user save any clip to external
 * storage as a ringtone, notification or alarm sound. onCreate starts Task, which shows a loading
 * dialog and then runs startupEvents on the UI thread to pair each button's view id with a raw
 * resource, tag the button with that resource id and attach the click and long-press handlers. A
 * click replaces the shared MediaPlayer with a new one for the tagged clip. A long press leads
 * through onContextItemSelected to saveAs, which copies the clip's bytes to a folder, asks the
 * media scanner to index it and inserts a MediaStore row. The options menu opens a help dialog,
 * market pages or closes the activity.
 */
package com.bridanix.chrisrocksoundboard;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The player in mp is shared by the button listener, the main image listener and onDestroy, so at
 * most one clip is held at a time.
 */
public class Soundboard extends Activity{

	/**
	 * Built once in onCreate and reused by every showPopup call.
	 */
	Dialog popupDialog = null;
	
	
	/**
	 * Used in each saved file name and as the MediaStore title and artist.
	 */
	private static final String SoundBoardName = "Chris Rock Soundboard";

	/**
	 * Maps button view id to raw resource id; a LinkedHashMap keeps the put order, which fixes the
	 * index order in startupEvents, and onContextItemSelected looks up a long-pressed button's
	 * clip here.
	 */
	Map<Integer, Integer> hm = new LinkedHashMap<Integer, Integer>();
	
    /**
     * Null until the first clip is played and again after onDestroy.
     */
    public MediaPlayer mp;
    /**
     * Filled by addSound with the running index as key and a raw resource id as value.
     */
    public Map<Integer,Integer> soundsByIndex;
    /**
     * Last index handed to addSound; 0 before startupEvents runs.
     */
    public int soundIndex = 0;
   public Task mTask;
	
	ProgressDialog progressDialog;
	
     public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Buttons are not wired when onCreate returns; that happens later in Task.onPostExecute.
        mTask = new Task();
        // onPreExecute runs right here on the UI thread and shows the loading dialog;
        // doInBackground returns at once.
        mTask.execute();
        

        popupDialog = new Dialog(this);
    }

    @Override
    protected void onDestroy() {
        // Releasing frees the player's resources; clearing the field makes later null checks skip
        // it.
        if (mp != null) {mp.release(); mp = null;}
        super.onDestroy();
    }
    

    
    
    public void startupEvents(){
        
        soundsByIndex = new HashMap<Integer,Integer>();
        
        // Each key must be a Button in R.layout.main, since the loop below casts and uses every
        // looked-up view.
        hm.put(R.id.sound1, R.raw.sound1);
        hm.put(R.id.sound10, R.raw.sound10);
        hm.put(R.id.sound100, R.raw.sound100);
        hm.put(R.id.sound101, R.raw.sound101);
        hm.put(R.id.sound102, R.raw.sound102);
        hm.put(R.id.sound103, R.raw.sound103);
        hm.put(R.id.sound104, R.raw.sound104);
        hm.put(R.id.sound105, R.raw.sound105);
        hm.put(R.id.sound106, R.raw.sound106);
        hm.put(R.id.sound107, R.raw.sound107);
        hm.put(R.id.sound108, R.raw.sound108);
        hm.put(R.id.sound109, R.raw.sound109);
        hm.put(R.id.sound11, R.raw.sound11);
        hm.put(R.id.sound110, R.raw.sound110);
        hm.put(R.id.sound111, R.raw.sound111);
        hm.put(R.id.sound112, R.raw.sound112);
        hm.put(R.id.sound113, R.raw.sound113);
        hm.put(R.id.sound114, R.raw.sound114);
        hm.put(R.id.sound12, R.raw.sound12);
        hm.put(R.id.sound13, R.raw.sound13);
        hm.put(R.id.sound14, R.raw.sound14);
        hm.put(R.id.sound15, R.raw.sound15);
        hm.put(R.id.sound16, R.raw.sound16);
        hm.put(R.id.sound17, R.raw.sound17);
        hm.put(R.id.sound18, R.raw.sound18);
        hm.put(R.id.sound19, R.raw.sound19);
        hm.put(R.id.sound2, R.raw.sound2);
        hm.put(R.id.sound20, R.raw.sound20);
        hm.put(R.id.sound21, R.raw.sound21);
        hm.put(R.id.sound22, R.raw.sound22);
        hm.put(R.id.sound23, R.raw.sound23);
        hm.put(R.id.sound24, R.raw.sound24);
        hm.put(R.id.sound25, R.raw.sound25);
        hm.put(R.id.sound26, R.raw.sound26);
        hm.put(R.id.sound27, R.raw.sound27);
        hm.put(R.id.sound28, R.raw.sound28);
        hm.put(R.id.sound29, R.raw.sound29);
        hm.put(R.id.sound3, R.raw.sound3);
        hm.put(R.id.sound30, R.raw.sound30);
        hm.put(R.id.sound31, R.raw.sound31);
        hm.put(R.id.sound32, R.raw.sound32);
        hm.put(R.id.sound33, R.raw.sound33);
        hm.put(R.id.sound34, R.raw.sound34);
        hm.put(R.id.sound35, R.raw.sound35);
        hm.put(R.id.sound36, R.raw.sound36);
        hm.put(R.id.sound37, R.raw.sound37);
        hm.put(R.id.sound38, R.raw.sound38);
        hm.put(R.id.sound39, R.raw.sound39);
        hm.put(R.id.sound4, R.raw.sound4);
        hm.put(R.id.sound40, R.raw.sound40);
        hm.put(R.id.sound41, R.raw.sound41);
        hm.put(R.id.sound42, R.raw.sound42);
        hm.put(R.id.sound43, R.raw.sound43);
        hm.put(R.id.sound44, R.raw.sound44);
        hm.put(R.id.sound45, R.raw.sound45);
        hm.put(R.id.sound46, R.raw.sound46);
        hm.put(R.id.sound47, R.raw.sound47);
        hm.put(R.id.sound48, R.raw.sound48);
        hm.put(R.id.sound49, R.raw.sound49);
        hm.put(R.id.sound5, R.raw.sound5);
        hm.put(R.id.sound50, R.raw.sound50);
        hm.put(R.id.sound51, R.raw.sound51);
        hm.put(R.id.sound52, R.raw.sound52);
        hm.put(R.id.sound53, R.raw.sound53);
        hm.put(R.id.sound54, R.raw.sound54);
        hm.put(R.id.sound55, R.raw.sound55);
        hm.put(R.id.sound56, R.raw.sound56);
        hm.put(R.id.sound57, R.raw.sound57);
        hm.put(R.id.sound58, R.raw.sound58);
        hm.put(R.id.sound59, R.raw.sound59);
        hm.put(R.id.sound6, R.raw.sound6);
        hm.put(R.id.sound60, R.raw.sound60);
        hm.put(R.id.sound61, R.raw.sound61);
        hm.put(R.id.sound62, R.raw.sound62);
        hm.put(R.id.sound63, R.raw.sound63);
        hm.put(R.id.sound64, R.raw.sound64);
        hm.put(R.id.sound65, R.raw.sound65);
        hm.put(R.id.sound66, R.raw.sound66);
        hm.put(R.id.sound67, R.raw.sound67);
        hm.put(R.id.sound68, R.raw.sound68);
        hm.put(R.id.sound69, R.raw.sound69);
        hm.put(R.id.sound7, R.raw.sound7);
        hm.put(R.id.sound70, R.raw.sound70);
        hm.put(R.id.sound71, R.raw.sound71);
        hm.put(R.id.sound72, R.raw.sound72);
        hm.put(R.id.sound73, R.raw.sound73);
        hm.put(R.id.sound74, R.raw.sound74);
        hm.put(R.id.sound75, R.raw.sound75);
        hm.put(R.id.sound76, R.raw.sound76);
        hm.put(R.id.sound77, R.raw.sound77);
        hm.put(R.id.sound78, R.raw.sound78);
        hm.put(R.id.sound79, R.raw.sound79);
        hm.put(R.id.sound8, R.raw.sound8);
        hm.put(R.id.sound80, R.raw.sound80);
        hm.put(R.id.sound81, R.raw.sound81);
        hm.put(R.id.sound82, R.raw.sound82);
        hm.put(R.id.sound83, R.raw.sound83);
        hm.put(R.id.sound84, R.raw.sound84);
        hm.put(R.id.sound85, R.raw.sound85);
        hm.put(R.id.sound86, R.raw.sound86);
        hm.put(R.id.sound87, R.raw.sound87);
        hm.put(R.id.sound88, R.raw.sound88);
        hm.put(R.id.sound89, R.raw.sound89);
        hm.put(R.id.sound9, R.raw.sound9);
        hm.put(R.id.sound90, R.raw.sound90);
        hm.put(R.id.sound91, R.raw.sound91);
        hm.put(R.id.sound92, R.raw.sound92);
        hm.put(R.id.sound93, R.raw.sound93);
        hm.put(R.id.sound94, R.raw.sound94);
        hm.put(R.id.sound95, R.raw.sound95);
        hm.put(R.id.sound96, R.raw.sound96);
        hm.put(R.id.sound97, R.raw.sound97);
        hm.put(R.id.sound98, R.raw.sound98);
        hm.put(R.id.sound99, R.raw.sound99);

        
		Set<Integer> keys = hm.keySet();
		 // Indices handed to addSound start at 1 because soundIndex is incremented before use. Following
		 // the put order, sound1 gets 1, sound10 gets 2 and sound100 gets 3, so an index is not
		 // the number in the resource name.
		 for (Iterator<Integer> it = keys.iterator(); it.hasNext(); ) {
			 
			  soundIndex++;
			  int buttonId = it.next();

			  // The key comes from hm's own key set, so the lookup always finds a value to unbox.
			  int soundId = hm.get(buttonId);
			  addSound(soundIndex, soundId);
			  
	
			  Button soundButton = (Button)findViewById(buttonId);
			  // The tag carries the raw resource id as text; btnListener parses it back to an int.
			  soundButton.setTag(String.valueOf(soundId));
			  soundButton.setOnClickListener( btnListener );   	  
			  // A long press on this button now calls onCreateContextMenu with it as the view.
			  registerForContextMenu(soundButton);
		 }
        
        LinearLayout mainImage = ((LinearLayout)findViewById(R.id.mainImage));
        mainImage.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// stop leaves mp set, so the next button click still resets and releases this
		    	// player.
		    	if (mp!= null) {
		    		mp.stop();
		    	}
		    } });
    }
    

   
    
    public void addSound(int index,int soundId)
    {
		soundsByIndex.put(index, soundId);
    }
    
	/**
	 * Shared by every sound button. For a button tagged with R.raw.sound5's id, the old player is
	 * reset and released first, then MediaPlayer.create builds and prepares a player for that
	 * clip, which starts at once.
	 */
	View.OnClickListener btnListener = new View.OnClickListener() {
		public void onClick(View v) {
			String buttonTag = v.getTag().toString();
			int viewTag = Integer.parseInt(buttonTag);	
			if (mp != null) {mp.reset(); mp.release();}
			mp = MediaPlayer.create(getBaseContext(), viewTag);
		   mp.start();
		}
	};
	
	
	@Override 
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) { 
	    super.onCreateContextMenu(menu, v, menuInfo); 
	    menu.setHeaderTitle("Save sound as...");
	    menu.add(0, v.getId(), 0, "Save as Ringtone"); 
	    menu.add(0, v.getId(), 0, "Save as Notification"); 
	    menu.add(0, v.getId(), 0, "Save as Alarm"); 
	    menu.add(0, v.getId(), 0, "Cancel");
	} 	
	
	
	/**
	 * Returns true on every path, so the selection counts as handled.
	 */
	public boolean onContextItemSelected(MenuItem item) {	
		 
		Button theButton = (Button)findViewById(item.getItemId());
		// The button's visible text becomes the start of the saved file name.
		String buttonText = theButton.getText().toString();
		  
		if (item.getTitle() == "Cancel") {
 		} else {
			// The item id is a button view id, which is a key in hm.
			int rawSound = hm.get(item.getItemId());
			
			//Save the damn sound file
			String selectedOption = item.getTitle().toString();
			
			// The menu title is passed on so saveAs can pick the target folder.
			if (saveAs(rawSound, buttonText, selectedOption)) {
				Toast.makeText(Soundboard.this, "Sound saved.",Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(Soundboard.this, "Sound could not be saved.",Toast.LENGTH_SHORT).show();
			}
			
		}
			 
		return true;
	}
	
	@Override 
 	 public boolean onCreateOptionsMenu(Menu menu) { 
 	        // The item ids 0, 1, 4 and 2 are the cases matched in onOptionsItemSelected.
 	        menu.add(0, 0, 0, "Help").setIcon(android.R.drawable.ic_menu_help); 
 	        menu.add(0, 1, 0, "More Apps").setIcon(android.R.drawable.ic_menu_view);
 	        menu.add(0, 4, 0, "Post Review").setIcon(android.R.drawable.ic_menu_edit);
 	        menu.add(0, 2, 0, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel); 
 	  
 	        return super.onCreateOptionsMenu(menu); 
 	    } 

	public boolean onOptionsItemSelected(MenuItem item) { 
	    switch(item.getItemId()) { 
	        case 0: 
	        	showPopup();
	            break; 
	        case 1:
	        	// A market search link opened through startMarket.
	        	String url = "market://search?q=pub:\"Sample Apps\"";
	    	    Intent searchIntent = new Intent(Intent.ACTION_VIEW);
	    	    searchIntent.setData(Uri.parse(url));
	    	    startMarket(searchIntent);
	        	
	        	break;
	        case 4:
	        	// Points the market app at this app's own page, using the package name.
	        	String rateUrl = "market://details?id=" + getPackageName();
	    	    Intent rateIntent = new Intent(Intent.ACTION_VIEW);
	    	    rateIntent.setData(Uri.parse(rateUrl));
	    	    startMarket(rateIntent);
	        	
	        	break;

	        case 2: 
	            // Quit selected. Just exit. 
	            finish(); 
	            break; 
	        default: 
	            // Ids not added in onCreateOptionsMenu go to the framework's handling.
	            return super.onOptionsItemSelected(item); 
	    	} 
	    return true; 
	} 
	
	/** Opens a market link, or tells the user when no app can open it. */
	private void startMarket(Intent marketIntent) {
	    try {
	        startActivity(marketIntent);
	    } catch (ActivityNotFoundException e) {
	        Toast.makeText(Soundboard.this, "No market app found.",Toast.LENGTH_SHORT).show();
	    }
	}
	
	/**
	 * Sets the layout again on each call, so the help text and cancel listener are attached to
	 * fresh views before the dialog is shown.
	 */
	public void showPopup() {
        
        popupDialog.setContentView(R.layout.popup);
         
        popupDialog.setTitle("Help");
        popupDialog.setCancelable(true);
        TextView popText = (TextView)popupDialog.findViewById(R.id.helpText);
        popText.setText(R.string.helpText);
        
        Button button = (Button) popupDialog.findViewById(R.id.cancelButton);
        button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                        popupDialog.dismiss();
                }
        });
        popupDialog.show();
	}
	
	
	
	/**
	 * Reads the whole raw resource into memory and writes it to the folder chosen by
	 * selectedOption as "<button text> - <SoundBoardName>.ogg", so a button labelled Hello gives
	 * "Hello - " followed by the name and ".ogg". Returns true once the file is written and
	 * closed, false when opening or writing the output fails; scanning and the MediaStore insert
	 * follow only a successful write.
	 */
	public boolean saveAs(int ressound, String buttonName, String selectedOption){

		
		InputStream fIn = null;
		boolean returnValue = false;
		byte [] buffer;
		String path = "";
		
		// read the raw resource
	      try
	        {
	        // A failure to open is only logged here.
	        fIn = getBaseContext().getResources().openRawResource(ressound);
	      } catch(Exception e)
	        {
	        	Log.v("err", e.toString());
	        }
	        
	      try {
	      // The buffer is sized from available() and filled by a single read call.
	      int size = fIn.available();
	      buffer = new byte[size];
	      fIn.read(buffer);
	      fIn.close();
		  
	      if (selectedOption == "Save as Ringtone") {
	    	  path = "/sdcard/media/audio/ringtones/";
	      }
	      else if (selectedOption == "Save as Notification") {
	    	  path = "/sdcard/media/audio/notifications/";
	      }
	      else if (selectedOption == "Save as Alarm") {
	    	  path = "/sdcard/media/audio/alarms/";
 	      }
	      
	    String fileName = buttonName + " - " + SoundBoardName + ".ogg";
		// mkdirs also creates missing parent folders of the target.
		boolean exists = (new File(path)).exists();

		 // write .ogg file
        try {
 		    if (!exists)
			{
				new File(path).mkdirs();
			}
		    // Opening with FileOutputStream replaces any earlier file of the same name.
		    FileOutputStream save = new FileOutputStream(path + fileName);
            try {
                save.write(buffer);
                save.flush();
            } finally {
                save.close();
            }
            // Set before scanning and the MediaStore insert, so the result reflects only the file
            // write.
            returnValue = true;
      	
        } catch (FileNotFoundException e) {
        	return false;
        } catch (IOException e) {
        	return false;
        }
        // Ask the media scanner to pick up the new file.
        this.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                Uri.parse("file://" + path + fileName)));
        
        //Now add file to MediaStore.Audio.Media
        File soundFile = new File(path, fileName);

        ContentValues values = new ContentValues();
        // The row points at the absolute path of the file just written.
        values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, SoundBoardName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
        values.put(MediaStore.Audio.Media.ARTIST, SoundBoardName);
        // All three usage flags are set to true whichever option was chosen; IS_MUSIC false keeps
        // the clip out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
        values.put(MediaStore.Audio.Media.IS_ALARM, true);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // Picks the MediaStore audio content URI for the storage volume holding this path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
        getContentResolver().insert(uri, values);  
	    
	      }  catch (IOException e) {
 	      }
	      // Stays false when reading the resource throws an IOException, since the catch above
	      // leaves it unchanged.
	      return returnValue;
	}
	
	/**
	 * Provides the loading dialog and defers startupEvents until after onCreate, running it on the
	 * UI thread through onPostExecute.
	 */
	public class Task extends AsyncTask<Void, Void, Void> {

		/**
		 * Created when the Task is constructed in onCreate, bound to this activity.
		 */
		private ProgressDialog myDialog = new ProgressDialog(Soundboard.this);

		protected void onPreExecute() {
			myDialog.setMessage("Loading....");
			myDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot close it before the buttons are wired.
			myDialog.setCancelable(false);
			myDialog.show();
		}

		protected Void doInBackground(Void... unused) {
			// No background work; the task only brings the dialog and the deferred onPostExecute
			// call.
			return null;
		}

		protected void onPostExecute(Void unused) {
		    // startupEvents looks up views and registers listeners, so it runs here, on the UI
		    // thread, before the dialog closes.
		    try {
		    	// An exception from startupEvents is logged, so the loading dialog still
		    	// closes and buttons not yet wired stay silent.
		    	startupEvents();
		        
		    } catch (Exception e) {
		    	Log.e("err", "startupEvents failed", e);
		    }
			// Runs after startupEvents whether it finished or threw.
			myDialog.dismiss();
		}

	}

}
