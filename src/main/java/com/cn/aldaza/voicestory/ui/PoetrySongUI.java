/*
 * Plays recorded poem songs from one of two lists: an online list parsed from an XML resource on
 * the classpath, or a local list of downloaded files read from a database. The list, the current
 * track index, the list mode and the pause flag are fields shared by the list dialogs, the
 * previous and next buttons and the play and pause buttons, and all of them start playback through
 * musicPlay. Preparing the player loads a lyrics text asset, starts playback and begins a
 * once-per-second handler loop that moves the seek bar. Downloads run in FilesDownloadTask, which
 * writes a temporary file, renames it to the final mp3 and records it in the database.
 */
package com.cn.aldaza.voicestory.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.cn.aldaza.voicestory.R;
import com.cn.aldaza.voicestory.adapter.PoetrySongUIAdapter;
import com.cn.aldaza.voicestory.bean.DBPoetrySong;
import com.cn.aldaza.voicestory.bean.PoetrySong;
import com.cn.aldaza.voicestory.content.ScrollForeverTextView;
import com.cn.aldaza.voicestory.service.PoetrySongDBService;
import com.cn.aldaza.voicestory.utils.PoetrySong_Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.XMLReader;

/**
 * 古诗歌吟唱界面
 */
public class PoetrySongUI extends BugActivity {

    static final int RESULT_BACK = 1;
    
	private ListView listView;
	/**
	 * Replaced with a new instance on every fresh play in musicPlay, and set to null by
	 * relasePlayer, so callers must not keep a reference to it.
	 */
	private MediaPlayer mp;
	private SeekBar seek;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton backButton;
	private ImageButton nextButton;	
	private PoetrySongDBService dbService;
	/**
	 * Decides how a list item is handled: a URL data source with a download option when 0, a local
	 * file path with size and delete options when 1.
	 */
	private Integer type = 0;//状态，0为在线列表，1为本地列表
	/**
	 * Set by the re-download confirmation before it starts a new task; doInBackground reads it and
	 * clears it, forcing the download to go ahead even though the file already exists.
	 */
	private boolean redownload = false;

	private List<PoetrySong> contentList;
	private PoetrySongUIAdapter adapter;
	/**
	 * Buffered position in milliseconds, recomputed from the buffering percentage; the seek
	 * listener stops online seeks beyond it.
	 */
	private int secondaryProgress;
	
	private ScrollForeverTextView marquee;
	
	/**
	 * Last path passed to musicPlay; the play button replays or resumes from it.
	 */
	private String path;
	private String filename;
	private PoetrySong Poetr;
	
	/** 进度更新处理器*/
	private Handler handler = new Handler() ;
	/**当前的播放位置*/
	private int curPosition = 0;
	/**是否退出*/
	private boolean isexit = false;
	/** 是否继续播放*/
	private boolean ispause = false;
	/** 进度条*/
	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = 
        new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, 
                int progress, boolean fromUser){
                // Only user drags during active playback move the player; changes made by the
                // progress handler come through with fromUser false and are ignored here.
                if(fromUser && mp!=null && mp.isPlaying()){
                   	if (type == 0){
                   		//如果拖动位置的缓冲进度，说明还没下载好，不让跳到该处
                   		//否则照常读取
                   		if (progress > secondaryProgress){
                   			// A drag past the buffered point snaps both the player and the bar
                   			// back to the current position. For example, with 80000 ms buffered, a
                   			// drag to 90000 stays where it is.
                   			mp.seekTo(mp.getCurrentPosition());
                   			seekBar.setProgress(mp.getCurrentPosition());
                   		}
                   		else
                   		mp.seekTo(progress);
                   	}
                   	else if (type == 1)
                   		mp.seekTo(progress);
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {                
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }  
        };
        /** 当前的歌位置 */  
        private int curMusic = 0;
	/**
	 * Builds the screen in online mode with the fixed category list and wires every control.
	 * init() must run before any playback, because onPrepared posts to the handler that init
	 * creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poetrysongui);
        
		dbService = new PoetrySongDBService(this);
        listView = findViewById(R.id.poetrysongui_listView);
        headLeftButton = findViewById(R.id.poetrySongui_head_leftbutton);
        headRightButton = findViewById(R.id.poetrySongui_head_rightbutton);
        updateListView("小学生必背古诗80首");
        seek = findViewById(R.id.web_seekbar);
        seek.setOnSeekBarChangeListener(seekbarChangeListener);      
        playButton = findViewById(R.id.playButton);
        pauseButton = findViewById(R.id.pauseButton);
    	backButton = findViewById(R.id.backButton);
    	nextButton = findViewById(R.id.nextButton);
        playButton.setOnClickListener(new PlayPauseListener());
        pauseButton.setOnClickListener(new PlayPauseListener());
        mp = new MediaPlayer();
        //进度更新处理器 
      	init();
        backButton.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
        	 // curMusic indexes contentList, so stepping back is refused at index 0 rather than
        	 // reading index -1.
        	 if (curMusic == 0 )
        	    Toast.makeText(PoetrySongUI.this, "当前已经是第一首歌曲", Toast.LENGTH_LONG ).show();
        	 else {
    			 // Clearing ispause makes musicPlay build a new player for the new track instead
    			 // of resuming the old one.
    			 ispause = false;  
    			 curMusic --;
    			 System.out.println(contentList.get(curMusic).getFilename()+"..........");
    			 musicPlay(contentList.get(curMusic).getPath());
        	   }
        	 }
        }
        );
        nextButton.setOnClickListener(new View.OnClickListener() {
        	 public void onClick(View v) {
             	  // Stepping forward stops at size()-1. With an empty list this compares 0 against
             	  // -1, so it shows the last-song message.
             	  if (curMusic >= contentList.size() -1  )
             		 Toast.makeText(PoetrySongUI.this, "当前已经是最后一首歌曲", Toast.LENGTH_LONG ).show();
            	  else{
      				  ispause = false; 
      				  curMusic ++;				        			  
	        	      System.out.println(contentList.get(curMusic).getPath()+"is   boysong url");
	        			musicPlay(contentList.get(curMusic).getPath()); 
            	  }
        	 }
        }
        );
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
        	 public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        		{
        		  // The two mode checks are separate ifs, but type holds only 0 or 1 here, so only
        		  // one dialog appears.
        		  if (type == 0){
        		      AlertDialog.Builder alertDialog = new AlertDialog.Builder(PoetrySongUI.this);	        
	        	      alertDialog.setTitle(contentList.get(position).getName())
	        	    .setMessage("因为歌曲品质较高，可能使用较多流量，所以我们强烈建议您使用WIFI播放和下载歌曲。") 
	        	      .setPositiveButton("播放",new DialogInterface.OnClickListener(){ 
	        	    	  public void onClick(DialogInterface dialog, int which) { 
		        	    			 ispause = false; 
		        	    			 // curMusic is set before musicPlay so that onPrepared picks
		        	    			 // the lyrics file of the chosen item.
		        	    			 curMusic = position;
		        	    			 musicPlay(contentList.get(position).getPath()); 
	        	    			 } })
        	      .setNeutralButton("下载",new DialogInterface.OnClickListener() {
					
					// Each download runs in a new task with the chosen song; the result is
					// reported on the UI thread in onPostExecute.
					public void onClick(DialogInterface dialog, int which) {
						//下载
						new FilesDownloadTask(PoetrySongUI.this,contentList.get(position)).execute();										
					}
					})
				 .setNegativeButton("取消",new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int which) {                    	       
	                                 }
				 }) 
	        	 .setCancelable(false).create().show();         				
        		  }
        		  if (type == 1){//本地资源
        			  AlertDialog.Builder alertDialog = new AlertDialog.Builder(PoetrySongUI.this);
        			  String cacheSize = "";
        			  File file = new File(contentList.get(position).getPath());
        			  // The size line is left blank when the file is missing or its size cannot be
        			  // formatted.
        			  if (file.exists()){
        				 try {
							cacheSize = FormetFileSize(file.length());
						} catch (Exception e) {
							e.printStackTrace();
						}
        			  }
        			  alertDialog.setTitle(contentList.get(position).getName())
      	    		     .setMessage("这是您的本地音频文件\n文件大小: " +cacheSize) 
      	    		      .setPositiveButton("播放",new DialogInterface.OnClickListener(){ 
          	    	    	  public void onClick(DialogInterface dialog, int which) {
          	    	    		ispause = false; 
          	    	    		curMusic = position;
          	    	    		musicPlay(contentList.get(position).getPath()); 
          	    	    		} })
  	        	    	.setNeutralButton("删除",new DialogInterface.OnClickListener()  
            	    	 {  
            	    	      public void onClick(DialogInterface dialog, int which)  
            	    	      {  
            	    	    	  // Deletes the database row and the file, then reloads the local
            	    	    	  // list.
            	    	    	  cleanCache(contentList.get(position).getPath());
            	    	      }  
            	    	  })  
  	        	    	.setNegativeButton("取消",new DialogInterface.OnClickListener() {
      				            public void onClick(DialogInterface dialog, int which) {                    	       
      				                  }
      				     }) 
      	        	   .setCancelable(false).create().show();         				
        			  }
        			  
        		}
        		});
        headLeftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				headRightButton.setBackgroundResource(R.drawable.w);
				headLeftButton.setBackgroundResource(R.drawable.bd1);
				// Switches to local mode and rebuilds the list from every database row, resetting
				// the track index so it stays within the new list.
				type = 1;
		    	contentList = dbService.findAll();
		    	curMusic = 0;
		    	adapter = new PoetrySongUIAdapter(PoetrySongUI.this);
		    	adapter.setContentList(contentList);
		    	listView.setAdapter(adapter);
			}
		});
        headRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			headRightButton.setBackgroundResource(R.drawable.wl);
			headLeftButton.setBackgroundResource(R.drawable.bd);
			// Back to online mode; updateListView re-parses the XML and resets curMusic.
			type = 0;
			updateListView("小学生必背古诗80首");
			}
		});
	}
	
	private void init(){
		// Replaces the placeholder handler from the field initializer. Message 1 drives a
		// self-repeating progress update.
		handler = new Handler(){
		 @Override  
		        public void handleMessage(Message msg) {  
		            switch (msg.what)  {             
		                case 1:  
		                try  {  
		                   // Each message reschedules the next one 1000 ms later only while the
		                   // activity has not been destroyed, so setting isexit ends the loop. Any
		                   // exception is printed and also stops the loop, because no new message
		                   // is sent.
		                   if (! isexit  && mp.getCurrentPosition() != -1){  
		                	   curPosition = mp.getCurrentPosition();
		                	   seek.setProgress(curPosition);		  	                  
		                	   handler.sendEmptyMessageDelayed(1, 1000);  
		                  }  
		                 }  
		                  catch  (Exception e)  {  
		                         e.printStackTrace();  
		                  }  
		              break;
		          }  
		        }  
		    };  
	}
	
	/** 
	 * Pause player
	 */  
	private void musicPause() {  
			// Setting ispause makes the next musicPlay call resume this player instead of
			// reloading it.
			mp.pause();	
			ispause = true;
	    }  
   /**
    * Sums file lengths under a directory by recursing into each subdirectory.
    */
   public long getFileSize(File f)throws Exception   
   {   
	long size = 0;   
	File flist[] = f.listFiles();   
	for (int i = 0; i < flist.length; i++)   
	{   
		if (flist[i].isDirectory())   
		{   
			size = size + getFileSize(flist[i]);   
		}    
		else    
		{   
			size = size + flist[i].length();   
		}   
	}   
	   return size;   
   }   
   
   /**
    * Picks the largest unit the size reaches and formats it to two decimals: 1536 bytes gives
    * 1536/1024 = 1.5, so "1.50K", and 500 bytes gives "500.00B". The "#.00" pattern drops the
    * leading zero, so 0 bytes prints ".00B".
    */
   public String FormetFileSize(long fileS)
	    {
	        DecimalFormat df = new DecimalFormat("#.00");
	        String fileSizeString;

	        if (fileS < 1024)
	            fileSizeString = df.format((double) fileS) + "B";
	        else if (fileS < 1048576)
	            fileSizeString = df.format((double) fileS / 1024) + "K";
	        else if (fileS < 1073741824)
	            fileSizeString = df.format((double) fileS / 1048576) + "M";
	        else
	            fileSizeString = df.format((double) fileS / 1073741824) + "G";
	        return fileSizeString;
	    }
   
   /**
    * Uses its own service instance to delete the row whose path matches, then removes the file if
    * it exists.
    */
   private void cleanCache(String path){
	   	PoetrySongDBService dbService = new PoetrySongDBService(this);
	   	dbService.delete(path);
	   	File file = new File(path);
	   	if (file != null && file.exists()){
	   		file.delete();
	   	}
	   	
	   	// The list is re-read and the index reset to 0, so a later previous or next press cannot
	   	// point past the shorter list.
	   	contentList = dbService.findAll();
	   	curMusic = 0;
    	adapter.setContentList(contentList);
    	listView.setAdapter(adapter);
   }
	/**
	 * Either resumes the current player, when a pause or an earlier successful prepare left
	 * ispause true, or tears the player down and prepares a new one for path asynchronously.
	 */
	public void musicPlay(String path){
			if (ispause){
				mp.start();
			}
			else {
			// The old player is reset and released before a new one is made, so two players never
			// hold media at once.
			if(mp != null){  
				 mp.reset();  
				 mp.release();  
				 mp = null;  
			 }  
		try{
			seek.setProgress(0);
			seek.setSecondaryProgress(0);
	               this.path = path;
			mp = new MediaPlayer();
                    
			// Online entries are URLs parsed as a Uri. Local entries are plain file paths taken
			// from the database.
			if (type == 0){
			mp.setDataSource(this, Uri.parse(path));
			}
			else if (type == 1){
				mp.setDataSource(path);
			}
			if (mp == null){
			     Toast.makeText(this, "创建mp3失败，可能是因为网络资源出错，请稍候尝试", Toast.LENGTH_LONG).show();
			     return;
			}
			// Looping is on, so one track repeats and never moves on to the next by itself.
			mp.setLooping(true);
			mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                	// The seek bar range is the duration in milliseconds, so progress values and
                	// seekTo positions use the same unit.
                	seek.setMax(player.getDuration());
                	if (player.getDuration() == -1){
             			Toast.makeText(PoetrySongUI.this, "创建mp3失败，可能是因为网络资源出错，请稍候尝试", Toast.LENGTH_LONG).show();
             		    }
                	// This test is true only when the filename is an empty string. The lyrics name
                	// is then taken from the path with the download directory prefix and the .mp3
                	// ending removed, which matches the path form that onPostExecute saves.
                	if ((contentList.get(curMusic).getFilename()+".txt").equals(".txt")) //文件名为空时从播放路径中取名字
                	{
                		System.out.println(path +"push");
                		String urlname = path.replaceAll("/sdcard/PoetrySongmusic/", "");
                		urlname  = urlname.replaceAll(".mp3", "");
                		ReadText(urlname + ".txt");
                	}
                	else 
                	ReadText(contentList.get(curMusic).getFilename()+".txt");
                     // ispause becomes true once playback starts, so pressing play later resumes
                     // this player; previous, next and the list dialogs clear it first to force a
                     // reload.
                     mp.start();  
                     ispause = true;
                     // Starts the once-per-second progress loop in the handler.
                     handler.sendEmptyMessage(1); 
                }
            });
			mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// The percentage is scaled to the bar range in milliseconds: 40% of a 200000
					// ms track gives 80000.
					secondaryProgress =  (int)(((float) percent / 100) * seek.getMax());
					seek.setSecondaryProgress(secondaryProgress);
			}});
			// Preparation runs asynchronously; start, the lyrics and the progress loop all wait
			// for onPrepared. Setup exceptions are only printed, and the bar stays at 0.
			mp.prepareAsync();
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}  
	 } 
	}

	private class PlayPauseListener implements View.OnClickListener {
		public void onClick(View v) {
			// Play reuses the last path, so before any track has played (path null) the button
			// does nothing.
			if (v == playButton ){
			if(path != null){
				musicPlay(path);
		    }
			}
			else if (v == pauseButton){
				musicPause();
			}
		}
	}
       private void updateListView(String dirname){
       		updateListViewAdapter(dirname);       
       }

       private void updateListViewAdapter(String dirname){
        // The online list comes from a fixed classpath resource that holds every category; dirname
        // chooses which entries the handler keeps.
        String urlStr = "com/cn/aldaza/voicestory/xml/PoetrySong.xml";
       		contentList = parse(urlStr,dirname);
       		curMusic = 0;
       		adapter = new PoetrySongUIAdapter(PoetrySongUI.this);
        adapter.setContentList(contentList);
        listView.setDividerHeight(0); //no gap between lines  
        listView.setDivider(null); //no divider line  
        listView.setAdapter(adapter);
       }

       /**
        * Parses the XML with a SAX handler that appends PoetrySong items to info. Any failure,
        * including a missing resource, is printed, and the list as filled so far, possibly empty,
        * is returned.
        */
       private List<PoetrySong> parse(String xmlStr,String dirname){  
           /** 创建SAX解析工厂 */  
           SAXParserFactory factory = SAXParserFactory.newInstance();  
           List<PoetrySong> info = new ArrayList<PoetrySong>();  
           try  
           {  
           /**获得流形式的文件资源*/  
           InputStream inputStream = this.getClassLoader().getResourceAsStream(xmlStr);  
           /**创建SAX解析器*/  
           SAXParser parser = factory.newSAXParser();
           /**获得SAX解析器解析的XMLReader，实际工作的还是XMLReader*/  
           XMLReader xmlreader = parser.getXMLReader();  
           /**创建自己的内容处理器*/  
           PoetrySong_Handler songHandler = new PoetrySong_Handler(info,dirname);  
           /**设置内容处理器*/  
           xmlreader.setContentHandler(songHandler);  
           /**调用Parse启动处理器*/  
           parser.parse(inputStream, songHandler);  
           }  
           catch(Exception e)  
           {  
           e.printStackTrace();  
           } 
           return info;
           }  

	/**
	 * Returns 1 if the file exists, 4 if it does not and under 200 KB is free, -1 on an exception,
	 * and 0 otherwise. These codes are reused directly as download results.
	 */
	public int cheakFile(String fileName){
		int result = 0;
		try{
		long avaliableSize = readSDCard();
		File file = new File(fileName);
		if (file.exists()){
			result = 1;
		}
		else if(avaliableSize/1024 < 200){//小于200K,这里以200K为标准
			// Free space is in bytes, so it is divided by 1024 first. For example, 4096-byte
			// blocks × 1000 free blocks is 4096000 bytes, which is 4000 KB and passes.
			result = 4;
		}
		
		}
		catch (Exception e) {
			result = -1;
			e.printStackTrace();
		}
    	return result;
    }
    public long readSDCard(){   
	  //  get external   storage state   
	  String state   =   Environment.getExternalStorageState();   
	  long  avaliableSize = 0;
	  if   
		((Environment.MEDIA_MOUNTED).equals(state))   
	  {   
		//   get external  storage directory    
		File   sdcardDir   =   Environment.getExternalStorageDirectory();   
		//    get StatFs instance    
		StatFs   sf   =   new   StatFs(sdcardDir.getPath());   
		//    get the size of  the block    
		long   blockSize   =   sf.getBlockSize();   
		//   get the count of blocks    
		long   availCount   =   sf.getAvailableBlocks();
		//   show the total  size available on storage   
		 avaliableSize = blockSize*availCount;
	  }  
	// Returns 0 when storage is not mounted, so cheakFile then reports 4 for any file that does
	// not exist.
	return avaliableSize;
	}
    /**
     * Same teardown as in musicPlay. It leaves mp null, so later calls on the player would have
     * nothing to work on.
     */
    private void relasePlayer(){  
        // 停止并释放mp 
            if(mp != null){  
                mp.reset();  
                mp.release();  
                mp = null;  
          }  
    }  
    /**
	 * 当activity被杀时
	 */
    @Override  
    protected void onDestroy() {  
       relasePlayer();  
        // Setting isexit stops the handler from rescheduling progress updates after the player is
        // released.
        isexit = true;  
        super.onDestroy();
    }  
    private ImageView headLeftButton;
    private ImageView headRightButton;

    
	/**
	 * Downloads one song to external storage. The result code res is set in doInBackground and
	 * read in onPostExecute, using the codes from cheakFile plus 5 for a cancelled download.
	 */
	public class FilesDownloadTask extends AsyncTask<String, Float, Void> {

		private ProgressDialog progressDialog = null;
		DecimalFormat   myformat   =   new   DecimalFormat( "#0.00 "   );
		int res = 0;
		String path;
		String tempname;
		PoetrySong info;
		Context curcontext;
		public FilesDownloadTask(Context context,PoetrySong info) {
			curcontext = context;
			this.info = info;
		}

		@Override
		public void onPreExecute() {
			
			// The dialog is indeterminate and cancelable. Cancelling only hides it, and the copy
			// loop polls isShowing to notice the cancel.
			progressDialog = ProgressDialog.show(curcontext, "下载"+info.getName(), "正在下载"+info.getName() + ",请稍候！",true,true);
			super.onPreExecute();
		}

		@Override
		public Void doInBackground(String... params) {
			try{
				String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + 
								"PoetrySongmusic/" +info.getFilename() + ".mp3";
				String tempname = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + 
						"PoetrySongmusic/"+ info.getFilename() + ".temp";
				// A leftover temporary file from an earlier interrupted download is deleted first.
				// res is then overwritten by the check on the final file.
				res = cheakFile(tempname);
				if (res == 1){
					File tempdown = new File(tempname);
					tempdown.delete();
				}
				res = cheakFile(path);
				// A confirmed re-download skips the existing-file and free-space result and always
				// downloads.
				if (redownload){
					redownload = false;
					res = 0;
				}//系统提问确认下载，所以，这里必须重新下载
				if (res == 0)//不为1，允许下载，不覆盖文件
				{
				File tempdown = new File(tempname);
				// Creates the download directory if needed before the temporary file is opened.
				tempdown.getParentFile().mkdirs();
				URL url = new URL(info.getPath());
				URLConnection conn = url.openConnection();  
				conn.setDoInput(true);  
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				// Without a content length no percentage can be computed, so nothing is written
				// and the result is failure (-1).
				if (length != -1) {
					File fileitem = new File(path);
					FileOutputStream output = new FileOutputStream(tempdown);
					byte[] buffer = new byte[1024 * 6];
					int downsize = 0;
					int count;
					while ((count = is.read(buffer)) != -1) {
						// A dismissed dialog means the user cancelled: the streams are closed, the
						// partial temporary file is removed and the result is 5.
						if (!progressDialog.isShowing()){
							output.close();
							is.close();
							if (tempdown.exists()) {
								tempdown.delete();
							}
							res = 5;
							return null;
						}
						output.write(buffer, 0, count);
						 downsize += count;  
					  // Percent done: after 3072 of 12288 bytes this gives 25.0.
					  Float size = (float) (downsize*1.0/length*1.0*100.0);
					  publishProgress(size);
					}
					output.flush();
					output.close();
					// Data goes to a .temp file and is renamed to .mp3 only after the whole copy
					// completes.
					tempdown.renameTo(fileitem);
				}
				else res = -1;
				is.close();
				}
			}
			catch (Exception e) {
				res = -1;
				e.printStackTrace();
			}
			

			return null;
		}
	
		@Override  
        protected void onProgressUpdate(Float... values) {  
			progressDialog.setTitle("下载:" + myformat.format(values[0]) + "%");
        }  
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Runs on the UI thread after the background work, and shows a message or dialog for
			// each result code.
			switch (res) {
			case 0://成功下载
				Toast.makeText(curcontext, "下载成功", Toast.LENGTH_LONG).show();
				// Only a completed download (0) adds a database row, which makes the file appear
				// in the local list.
				DBPoetrySong dbb = new DBPoetrySong(info.getName(),"/sdcard/PoetrySongmusic/"+info.getFilename()+".mp3");
				System.out.println(info.getFilename()+"info");
				PoetrySongDBService dbService = new PoetrySongDBService(curcontext);
				dbService.save(dbb);
				break;
			case 1:
				    AlertDialog.Builder alertDialog = new AlertDialog.Builder(PoetrySongUI.this)  
	                .setTitle("您的SD卡中已经存在这个文件")  
	                .setMessage("可能是因为下载未完成但是已经创建了文件导致播放不完全或者无法播放，需要帮您重新下载吗") ;
	                // Deletes the existing file and its row, sets the shared redownload flag, then
	                // starts a new task that downloads again.
	                alertDialog.setPositiveButton("重新下载",new DialogInterface.OnClickListener(){ 
	        	    	  public void onClick(DialogInterface dialog, int which) { 
	        	    		  //先删除，再重新下载
	        	    		  String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + 
	        							"PoetrySongmusic/" +info.getFilename() + ".mp3";
	        	    		  File file = new File(path);
	        	    		  if(file.exists()){
	        	    			  file.delete();
	        	    			  //数据库删除
	        	    			  PoetrySongDBService dbService = new PoetrySongDBService(curcontext);
	        	    			  dbService.delete(path);
	        	    		  }
	        	    		  redownload = true;//重新下载必须是true
	        	    		  new FilesDownloadTask(PoetrySongUI.this,info).execute();
	        	    		 } });
	        	    	    	
	        	    	  alertDialog.setNeutralButton("取消",new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
						}
						}).setCancelable(false).create().show();
				break;
			case -1:
				Toast.makeText(curcontext, "下载失败，请检查网络情况", Toast.LENGTH_LONG).show();
				break;
			case 4:
				Toast.makeText(curcontext, "剩余空间不足", Toast.LENGTH_LONG).show();
				break;
			case 5:
				Toast.makeText(curcontext, "取消下载", Toast.LENGTH_LONG).show();
				break;
			default:
				break;
			}
						

		}
	}
	/**
	 * Reads a whole text asset as UTF-8 and shows it in the scrolling view, changing CRLF to LF
	 * first. A missing asset surfaces as an unchecked exception in the caller, here the prepared
	 * callback.
	 */
	private void ReadText(String file){
    	try {
    		InputStream is = getAssets().open(file);//file就是TXT文件名
    		int size = is.available();
    		byte[] buffer = new byte[size];
    		is.read(buffer);
    		is.close();//在这里已经将InputStream关闭
    		try {
    			String data = new String(buffer, "UTF-8");
    			data = data.replace("\r\n", "\n");
    			System.out.println(data);
    			marquee =  findViewById(R.id.tv);
    			marquee.setText(data);  
    			} catch (Exception e) {
    			e.printStackTrace();
    		}
    		} catch (IOException e) {
    			throw new RuntimeException(e);
    		} 
    	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back is consumed and shows a confirmation dialog; the activity finishes only when the
		// positive button is chosen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShowMessageDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void ShowMessageDialog() {
		     
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.alert_dialog_two_buttons_title);
	        builder.setPositiveButton(R.string.alert_dialog_ok,
	                new AlertDialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        finish();
	                         
	                    }
	                });
	        builder.setNegativeButton(R.string.alert_dialog_cancel,
	                new AlertDialog.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	 
	                    }
	                });
	        builder.create().show();
	    }
}
