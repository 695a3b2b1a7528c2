/*
 * Runs an internet radio player whose station tree is read from one of two XML assets, chosen by
 * genre or by region, into three flat lists of maps: groups, stations and channels. A single
 * reused TableLayout shows one level at a time. The status field records which level is shown, and
 * onBackPressed and the language button use it to rebuild that level. Clicking an entry with a url
 * runs Stop, SetLink and Play on one MediaPlayer. Favorites, language, volume and pan are kept in
 * SharedPreferences, with favorites stored as a count plus indexed keys.
 */
package com.pelviza.internetradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MainActivity extends Activity {

	RelativeLayout layout;
	/**
	 * colorButton and colorButtonOrg are never assigned in this class, while colorBG and
	 * colorScroll are set in onCreate.
	 */
	int colorBG, colorButton, colorButtonOrg, colorScroll;
	/**
	 * Shared by the InitButton and InitSeekBar methods, which read whatever size InitUI assigned
	 * last, so it must be set before each of those calls.
	 */
	RelativeLayout.LayoutParams lp; // layout params
	Button bLang, bGenre, bRegion, bFav;
	Button bRadio, bPlay, bStop;
	String link;
	TextView tvLink;
	ProgressBar progress;
	ScrollView scroll;
	TableLayout table;
	Button btn;
	SeekBar sbVolume, sbPan;
	ImageView img;
	
	/**
	 * Scaled button width and height, set in onCreate as 220 and 140 times ss.
	 */
	int bw, bh;
	/**
	 * Design reference size; every pixel offset in the layout is multiplied by ss = W / WC so that
	 * it scales with the real screen width.
	 */
	int WC = 1080, HC = 1920;
	int W, H;
	float ss;
	float fontSize, fontSizeBig, fontSizeSmall;

	/**
	 * Each favorite map holds only "station" (the display title) and "url", which is the form
	 * LoadData and SaveData persist.
	 */
	ArrayList<HashMap<String, String>> masFav = new ArrayList();
	/**
	 * Filled by ReadXml: groups carry "title", "titleRu" and "number"; stations carry "group",
	 * "station" and optionally "stationRu", "img", "url" and "number"; channels carry group,
	 * station, channel and url.
	 */
	ArrayList<HashMap<String, String>> masGroup = new ArrayList();
	ArrayList<HashMap<String, String>> masStation = new ArrayList();
	ArrayList<HashMap<String, String>> masChannel = new ArrayList();

	/**
	 * Scratch maps shared by many methods and click listeners; any value here is overwritten by
	 * the next loop or click that uses them.
	 */
	HashMap<String, String> hm;
	HashMap<String, String> hm2;
	
	String strGroupTitle, strGroupTitleRu;
	String strStationTitle, strStationImg;
	String strStationCur, strGroupCur;
	String strChannelTitle;
	String strNo, strYes;
	String strPlay, strPause, strStop;
	String strGenre, strRegion;
	String strWantExit;

	String strUrl;

	int idGroup;
	
	Timer timer;
	MediaPlayer player;
	AACPlayer playerAac;
	MultiPlayer playerMulti;
	SharedPreferences prefs;
	CountDownTimer ctimer;

	int volume = 50, maxVolume = 100;
	int pan = 50, maxPan = 100;
	
	/**
	 * Values compared with idGroup to choose which XML asset ReadXml opens.
	 */
	int idGenre = 0, idRegion = 1;
	/**
	 * One of "group", "station", "channel" or "fav", naming the level currently shown in the
	 * table.
	 */
	String status = "group";
	/**
	 * The level that was shown before favorites were opened, so Back can return to it.
	 */
	String statusPre;
	String lang = "en";

    @Override 
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        colorBG = Color.DKGRAY;
        colorScroll = Color.GRAY;
        
        layout = new RelativeLayout(this);
        layout.setBackgroundColor(colorBG);
        
        Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		W = size.x;
		H = size.y;
        // With a 720-pixel-wide display, ss = 720 / 1080 ≈ 0.667, so bw = 146 and bh = 93.
        ss = (float)W / WC; 
        idGroup = idGenre;
        bw = (int)(220 * ss);
        bh = (int)(140 * ss);
        
        // Order matters: the saved language must be loaded before InitLang picks labels, and
        // masGroup must be filled before InitUI builds the group table. InitPlayer comes after
        // InitUI because SetVolume reads the seek bar values.
        LoadData();
        InitLang();
        LoadRadio();
        OpenLink();
        InitUI();
		InitTimer();
		InitPlayer();

        setContentView(layout);
    }
    
    public void AddAdMob() {}
    
    public void LoadData()
    {
    	// getPreferences gives a store private to this activity, so the keys below are not shared
    	// with other activities.
    	prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs.contains("lang")) lang = prefs.getString("lang", "en");
        if (prefs.contains("volume")) volume = prefs.getInt("volume", 50);
        if (prefs.contains("pan")) pan = prefs.getInt("pan", 50);
       
        // Favorites are read only up to numFav, so indexed keys beyond that count are ignored.
        if (prefs.contains("numFav"))
        {
	        int num = prefs.getInt("numFav", 0);
	        
	        masFav.clear();
	        for (int i = 0; i < num; i++)
	        {
	        	hm = new HashMap<String, String>();
	        	hm.put("station", prefs.getString("favStation" + i, ""));
	        	hm.put("url", prefs.getString("favUrl" + i, ""));
	        	masFav.add(hm);
	        }
        }
    }
    
    /**
     * Labels are replaced only for "en" or "ru"; any other lang value leaves the previous labels,
     * which are null on first run.
     */
    public void InitLang()
    {
    	if (lang.equals("en"))
		{
    		strGenre = "GENRE";
        	strRegion = "REGION";
        	strPlay = "PLAY";
        	strPause = "PAUSE";
        	strStop = "STOP";
        	strYes = "YES";
        	strNo = "NO";
        	strWantExit = "Do you really want to exit?";
		}
		
		if (lang.equals("ru"))
		{
			strGenre = "ЖАНР";
        	strRegion = "РЕГИОН";
        	strPlay = "СТАРТ";
        	strPause = "ПАУЗА";
        	strStop = "СТОП";
        	strYes = "ДА";
        	strNo = "НЕТ";
        	strWantExit = "Хотите выйти?";
		}
    }
    
    /**
     * Parsing errors are printed and swallowed, so on failure the lists stay as ReadXml left them
     * after clearing.
     */
    public void LoadRadio()
    {
    	try 
    	{
			ReadXml();
		} 
    	catch (ParserConfigurationException e) 
    	{
			e.printStackTrace();
		} 
    	catch (SAXException e) 
    	{
			e.printStackTrace();
		}
    }
    
    @Override
    public void onBackPressed()
    {
    	// The ifs run in sequence, so a status set by one branch is checked by the later ones.
    	// Each branch sets a value that no later check matches, so at most one level change
    	// happens per press.
    	if (status.equals("group"))
    	{
	    	// Exiting needs confirmation only at the top level. Confirming stops playback, saves
	    	// state and releases the player before the activity finishes.
	    	AlertDialog.Builder ad = new AlertDialog.Builder(this);
	        ad.setMessage(strWantExit).setCancelable(false)
	               .setPositiveButton(strYes, new DialogInterface.OnClickListener() 
	               {
	                   public void onClick(DialogInterface dialog, int id) 
	                   {
	                	   	Stop();
	                	   	SaveData();
	                	   	player.release();
	                   		finish();
	                   }
	               })
	               .setNegativeButton(strNo, null)
	               .show();
    	}

    	if (status.equals("station"))
    	{
    		table.removeAllViews();
    		AddGroups();
    		status = "group";
    	}

    	if (status.equals("channel"))
    	{
    		table.removeAllViews();
    		AddStations(strGroupCur);
    		status = "station";
    	}
    	
    	// Leaving favorites rebuilds whichever level statusPre names. For "group" it also reparses
    	// the XML for the current idGroup before showing the groups.
    	if (status.equals("fav"))
    	{
    		table.removeAllViews();
    		
    		if (statusPre.equals("group"))
    		{
    			AddStations(strGroupCur);
    			LoadRadio();
    			AddGroups();
    			status = "group";
    		}

    		if (statusPre.equals("station"))
    		{
    			AddStations(strGroupCur);
    			status = "station";
    		}
    		
    		if (statusPre.equals("channel"))
    		{
    			AddChannels(strStationCur);
    			status = "channel";
    		}
    	}
    }
    
    /**
     * Favorites are written as numFav plus favStation<i> and favUrl<i>. With two favorites, the
     * keys are favStation0, favUrl0, favStation1 and favUrl1.
     */
    public void SaveData()
    {
    	prefs = this.getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();

        ed.putString("lang", lang);
        ed.putInt("volume", volume);
        ed.putInt("pan", pan);
        
        ed.putInt("numFav", masFav.size());
        for (int i = 0; i < masFav.size(); i++)
        {
        	ed.putString("favStation" + i, masFav.get(i).get("station"));
	        ed.putString("favUrl" + i, masFav.get(i).get("url"));
        }

        // commit writes synchronously. It runs from onPause and from the exit dialog, so state
        // survives the activity going away.
        ed.commit();
    }
    
    public void OpenLink()
    {
    }
    
    /**
     * All three lists are cleared first, so a call replaces the previous tree rather than
     * appending to it.
     */
    public void ReadXml() throws ParserConfigurationException, SAXException 
    {
    	masGroup.clear();
    	masStation.clear();
    	masChannel.clear();

        InputStream in = null;

		try 
		{
			// With idGroup equal to idGenre the genre file is read; with idRegion the region file
			// is read.
			if (idGroup ==  idGenre)
			   	in = getAssets().open("radio_genre.xml");

			if (idGroup == idRegion)
				in = getAssets().open("radio_region.xml");
    		
	    	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		  	Document doc = dBuilder.parse(in);
		  	in.close();
		  	
		   	Element element = doc.getDocumentElement();
		  	element.normalize();
		  	
		   	// Walks group, then station, then channel elements. Each child map repeats its
		   	// parents' titles, so the flat lists can later be filtered by parent.
		   	NodeList nodes = doc.getElementsByTagName("group");
			for (int i = 0; i < nodes.getLength(); i++) 
          	{
				Node node = nodes.item(i);
				
            	if (node.getNodeType() == Node.ELEMENT_NODE) 
            	{
                	Element element2 = (Element) node;

	               	strGroupTitle = element2.getAttribute("title");
	               	strGroupTitleRu = element2.getAttribute("titleRu");
	               
	    			hm = new HashMap<String, String>();

	    			hm.put("title", strGroupTitle);
	    			hm.put("titleRu", strGroupTitleRu);
	    			masGroup.add(hm);
	    			
	    			// Inside this block hm still refers to the group map already added to
	    			// masGroup, so the station count is stored on that group map.
	    			if (element2.hasChildNodes())
	                {
	                  	// getElementsByTagName returns all descendant elements of this group with
	                  	// that tag, and the count shown beside the group title comes from this
	                  	// list.
	                  	NodeList nodes2 = element2.getElementsByTagName("station");
	                  	hm.put("number", "" + nodes2.getLength());
	
	                	for (int k = 0; k < nodes2.getLength(); k++) 
		              	{
				           	Element element3 = (Element)nodes2.item(k);
		
				          	strStationTitle = element3.getAttribute("title");
		
				          	hm = new HashMap<String, String>();

				          	// The same String object strGroupTitle is stored here and in the group
				          	// map; AddStations relies on this when it compares the two with ==.
				          	hm.put("group", strGroupTitle);
				          	hm.put("station", strStationTitle);
		
					          	 if (element3.hasAttribute("titleRu"))
					          		hm.put("stationRu", element3.getAttribute("titleRu"));

					          	 if (element3.hasAttribute("img"))
					          		hm.put("img", element3.getAttribute("img"));

					          	 // A station with a url is played directly; one without a url
					          	 // opens its channel list instead (see AddStations).
					          	 if (element3.hasAttribute("url"))
						          	hm.put("url", element3.getAttribute("url"));

					          	masStation.add(hm);

	                            if (element3.hasChildNodes())
			                    {
			                     	NodeList nodes3 = element3.getElementsByTagName("channel");
			                     	// hm is still the station map here, so the channel count is
			                     	// stored on the station and AddStations shows it after the
			                     	// title.
			                     	hm.put("number", "" + nodes3.getLength());
			                     	
			                     	for (int n = 0; n < nodes3.getLength(); n++) 
			        	            {
							           	Element element4 = (Element) nodes3.item(n);

							          	strChannelTitle = element4.getAttribute("title");
							          	strUrl = element4.getAttribute("url");

							          	hm = new HashMap<String, String>();

							          	hm.put("group", strGroupTitle);
						          		hm.put("groupRu", strGroupTitleRu);
							          	hm.put("station", strStationTitle);
							          	hm.put("channel", strChannelTitle);
							          	hm.put("url", strUrl);
							          	
						          	 	masChannel.add(hm);
			                     	}
			                    }
						}
	          		 }
	    		 }
            }
		} 
		catch (IOException e) 
		{
			Log.e("tag", e.getMessage());
		}
	}
    
    //получим значение заданного тега 
	public String getValue(String tag, Element element) 
	{
	    // Returns the value of the first child node of the first descendant element with this tag,
	    // which for a text-only element is its text.
	    NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
	    Node node = nodes.item(0);
	    return node.getNodeValue();
	}
   
	/**
	 * Copies the stream in 1024-byte chunks and decodes the bytes with the platform default
	 * charset. On IOException it returns whatever was read before the error.
	 */
	public String readTextFile(InputStream inputStream) 
	{
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    byte buf[] = new byte[1024];
	    int len;
	    
	    try 
	    {
	        while (( len = inputStream.read(buf)) != -1) 
	        {
	            outputStream.write(buf, 0, len);
	        }
	        
	        outputStream.close();
	        inputStream.close();
	    } 
	    catch (IOException e) 
	    {
	    }
	    return outputStream.toString();
	}
	
	@SuppressLint("NewApi")
	public void InitUI()
	{
    	// Language and favorite buttons are square-ish: bh plus 20 scaled pixels wide and bh high.
    	lp = new RelativeLayout.LayoutParams((int)(20 * ss) + bh, bh);
    	InitButtonLang();
    	InitButtonFav();

    	// Genre and region buttons are each one third of the screen width.
    	lp = new RelativeLayout.LayoutParams(W / 3, bh);
    	InitButtonGenre();
    	InitButtonRegion();

    	lp = new RelativeLayout.LayoutParams(bw, bh);
    	InitButtonPlay();
    	InitButtonStop();

    	// Seek bar size; the two InitSeekBar methods pass this lp to addView.
    	lp = new RelativeLayout.LayoutParams((int)(300 * ss), (int)(50 * ss));
    	InitSeekBarPan();
       	InitSeekBarVolume();

       	// This call adds the scroll view with its own layout parameters, so lp is not read here.
       	InitScrollRadio();

    	// The progress bar starts 2 scaled pixels wide and grows through setScaleX in the timer
    	// ticks. With ss = 1, lp.width = 2, so it is centered at x = (1080 - 2) / 2 = 539.
    	lp = new RelativeLayout.LayoutParams((int)(2 * ss), (int)(16 * ss));
    	progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    	progress.getProgressDrawable().setColorFilter(Color.rgb(128, 190, 128), PorterDuff.Mode.SRC_IN);
    	progress.setLayoutParams(lp);
    	progress.setMax(100);
    	progress.setProgress(0);
    	progress.setX((W - lp.width) / 2);
    	progress.setY(bh + 16 * ss);
    	progress.setVisibility(ProgressBar.INVISIBLE);
    	layout.addView(progress);

    	tvLink = new TextView(this);
    	tvLink.setPadding(5, 3, 0, 3);
    	tvLink.setX(32);
    	tvLink.setY(H - 400 * ss);
    	tvLink.setTypeface(Typeface.DEFAULT_BOLD);
    	tvLink.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	tvLink.setText(link);
	}
	@SuppressLint("NewApi")
	public void InitTimer() 
	{
		// Runs for 10 seconds with 100 ms ticks, about 100 ticks. SetLink starts it, and
		// onPrepared cancels it once playback begins.
		ctimer = new CountDownTimer(10000, 100) 
		{
		   public void onTick(long millisUntilFinished) 
		   {
			   	// Progress advances by 1 per tick and wraps to 0 on reaching the maximum of 100.
			   	progress.setProgress(progress.getProgress() + 1);
			   	
			   	if (progress.getProgress() >= progress.getMax()) 
			   		progress.setProgress(0);
			   	
			   	// The scale grows by 10 per tick, so after 5 ticks from SetLink's reset to 1 the
			   	// bar is drawn at 51 times its 2-pixel width.
			   	progress.setScaleX(progress.getScaleX() + 10);
		   }
		   public void onFinish() 
		   {
			   
		   }
		};
	}

	public class MyTimer extends CountDownTimer
	{
		@Override
		public void onFinish() 
		{
		}

		@Override
		public void onTick(long millisUntilFinished) 
		{
		}

		public MyTimer(long millisInFuture, long countDownInterval) 
		{
			super(millisInFuture, countDownInterval);
		}
	}
	
	@SuppressLint("NewApi")
	public void InitButtonLang()
	{
		bLang = new Button(this);
		bLang.setLayoutParams(lp);
		bLang.setText("RU");
		if (lang.equals("ru")) bLang.setText("EN");
		bLang.setX(16 * ss);
		bLang.setY(16 * ss);

		bLang.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				// The done flag stops the second if from undoing the first: "en" becomes "ru" and
				// is not flipped straight back to "en".
				boolean done = false;
				
				if (lang.equals("en") && !done)
				{
					lang = "ru";
					btn.setText("EN");
					done = true;
				}

				if (lang.equals("ru") && !done)
				{
					lang = "en";
					btn.setText("RU");
				}

				// Labels are reloaded and the current level is rebuilt so that titles switch to
				// the new language at once.
				InitLang();
				bGenre.setText(strGenre);
				bRegion.setText(strRegion);
				bPlay.setText(strPlay);
				bStop.setText(strStop);

				if (status.equals("group")) AddGroups();
				if (status.equals("station")) AddStations(strGroupCur);
				if (status.equals("channel")) AddChannels(strStationCur);
				if (status.equals("fav")) AddFav();
			}
    	});
		layout.addView(bLang);
	}
	
	@SuppressLint("NewApi")
	public void InitButtonFav()
	{
    	bFav = new Button(this);
    	bFav.setLayoutParams(lp);
    	bFav.setText("*");
    	
    	bFav.setX(W - lp.width - 16 * ss);
    	bFav.setY(16 * ss);

    	bFav.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				// statusPre is saved only when coming from a non-favorites level, so pressing the
				// star twice still lets Back return to the original level.
				if (!status.equals("fav")) statusPre = status;
				status = "fav";
				AddFav();
			}
    	});
    	layout.addView(bFav);
	}
	
	@SuppressLint("NewApi")
	public void InitButtonGenre()
	{
    	bGenre = new Button(this);
    	bGenre.setLayoutParams(lp);
    	bGenre.setText(strGenre);
    	
    	// The genre button ends at the screen center and the region button starts 4 scaled pixels
    	// after it, so the pair sits roughly centered.
    	bGenre.setX(W / 2 - lp.width);
    	bGenre.setY(16 * ss);

    	bGenre.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				idGroup = idGenre;
				status = "group";
				LoadRadio();
				AddGroups();
			}
    	});
    	layout.addView(bGenre);
	}
	
	@SuppressLint("NewApi")
	public void InitButtonRegion()
	{
    	bRegion = new Button(this);
    	bRegion.setLayoutParams(lp);
    	bRegion.setText(strRegion);

    	// Positioned relative to bGenre, so InitButtonGenre must run first.
    	bRegion.setX(bGenre.getX() + (lp.width + 4 * ss));
    	bRegion.setY(bGenre.getY());

    	bRegion.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				idGroup = idRegion;
				status = "group";
				LoadRadio();
				AddGroups();
			}
    	});
    	layout.addView(bRegion);
	}
	
	@SuppressLint("NewApi")
	public void InitButtonPlay()
	{
    	bPlay = new Button(this);
    	bPlay.setLayoutParams(lp);
    	bPlay.setText(strPlay);

    	bPlay.setX(W / 2 - bw);
    	bPlay.setY(32 * ss + bh);
    	
    	// Play stays disabled until Stop enables it. Stop also runs before every SetLink and Play
    	// that a list click triggers.
    	bPlay.setEnabled(false);

    	bPlay.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				Play();
			}
    	});
    	layout.addView(bPlay);
	}
	
	@SuppressLint("NewApi")
	public void InitButtonStop()
	{
    	bStop = new Button(this);
    	bStop.setLayoutParams(lp);
    	bStop.setText(strStop);

    	bStop.setX(bPlay.getX() + (bw + 4 * ss));
    	bStop.setY(bPlay.getY());

    	bStop.setEnabled(false);

    	bStop.setOnClickListener(new View.OnClickListener() 
    	{
			@Override
			public void onClick(View v) 
			{
				btn = (Button)v;
				Stop();
			}
    	});
    	layout.addView(bStop);
	}
	
	@SuppressLint("NewApi")
	public void InitSeekBarPan()
	{
		sbPan = new SeekBar(this);
    	sbPan.setX(16 * ss);
    	// With ss = 1 and bh = 140, y = (140 + 8) * 1.5 = 222, the same row as the volume bar.
    	sbPan.setY((bh + 8 * ss) * 1.5f);
    	sbPan.setMax(maxPan);
    	// Progress is set before the change listener is attached, so no SetVolume call reaches the
    	// player before InitPlayer creates it.
    	sbPan.setProgress(pan);
    	sbPan.setKeyProgressIncrement(1);
    	
    	sbPan.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{ 
    		// изменение положения ползунка
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			SetPan(progress);
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{
    		}
    	});
    	layout.addView(sbPan, lp);
	}
	
	@SuppressLint("NewApi")
	public void InitSeekBarVolume()
	{
		sbVolume = new SeekBar(this);
    	// The volume bar is aligned to the right edge with a 16 scaled pixel margin, mirroring the
    	// pan bar on the left.
    	sbVolume.setX(W - lp.width - 16 * ss);
    	sbVolume.setY((bh + 8 * ss) * 1.5f);
    	sbVolume.setMax(maxVolume);
    	sbVolume.setProgress(volume);
    	sbVolume.setKeyProgressIncrement(1);
    	
    	sbVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
    	{ 
    		// изменение положения ползунка
    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
    		{
    			SetVolume(progress);
    		}

    		public void onStartTrackingTouch(SeekBar seekBar) 
    		{
    		}

    		public void onStopTrackingTouch(SeekBar seekBar) 
    		{
    		}
    	});
    	layout.addView(sbVolume, lp);
	}
	
	@SuppressLint("NewApi")
	public void InitScrollRadio()
	{
	    scroll = new ScrollView(this);
	    // With ss = 1, bh = 140 and H = 1920, the height is 1920 - (140 + 32) * 2 = 1576 and the
	    // top is at (140 + 26) * 2 = 332.
	    scroll.setLayoutParams(new RelativeLayout.LayoutParams(W - (int)(32 * ss), H - (bh + (int)(32 * ss)) * 2));
    	scroll.setX(16 * ss);
    	scroll.setY((bh + 26 * ss) * 2);
      
    	table = new TableLayout(this);
    	AddGroups();
    	
	    scroll.addView(table);
	    layout.addView(scroll);
	}
	
	public void SetVolume(float input)
	{
		// volume is stored so that SetPan can reapply it with the new balance.
		volume = (int)input;
		
		// pan splits the volume between channels. For pan 50 of 100, panRight = 0.5 and panLeft =
		// 0.5, so volume 80 gives 0.4 on each side; pan 100 sends everything to the right.
		float panRight = Math.abs(pan / (float)maxPan);
		float panLeft = 1 - panRight;
		float volLeft = panLeft * (input / maxVolume);
		float volRight = panRight * (input / maxVolume);
		
		player.setVolume(volLeft, volRight);
	}
	
	public void SetPan(float input)
	{
		// Reapplying the current volume recomputes both channel gains with the new pan.
		pan = (int)input;
		SetVolume(volume);
	}
	
	public void AddFav()
	{
		table.removeAllViews();
		
		for (int i = 0; i < masFav.size(); i++)
		{
			strStationTitle = masFav.get(i).get("station");
	    	
	    	bRadio = new Button(this);
	    	// Button and checkbox ids are indexes into masFav, valid only until the list changes;
	    	// AddFav rebuilds all rows after each removal so the ids match again.
	    	bRadio.setId(i);
	    	bRadio.setText(strStationTitle);
	    	
	    	bRadio.setWidth(W - (int)(100 * ss));
	    	bRadio.setHeight((int)(100 * ss));
	    	
	    	bRadio.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					SelectButton(v);
					
					btn = (Button)v;
					hm = masFav.get(btn.getId());

		    		if (hm.containsKey("url"))
					{
						link = hm.get("url");
						Stop();
						SetLink();
						Play();
					}
				}
	    	});
	    	

	    	TableRow tr = new TableRow(this);
	    	tr.setGravity(Gravity.CENTER_HORIZONTAL);
	    	
	    	tr.addView(bRadio);
	    	
	    	CheckBox cb = new CheckBox(this);
	    	cb.setId(i);
	    	cb.setText("");
	    	// Checked is set before the listener is attached, so building the row does not fire a
	    	// removal.
	    	cb.setChecked(true);
	    	
	    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
	    	{
	            public void onCheckedChanged(CompoundButton btn, boolean isChecked) 
	            {
	            	// remove(int) drops the favorite at this row's index, and AddFav then rebuilds
	            	// the table so that ids match the shortened list.
	            	masFav.remove(btn.getId());
	                AddFav();
	            }
	        });

	    	tr.addView(cb);

	    	table.addView(tr);
		}
	}	
	
	public void AddGroups()
	{
		table.removeAllViews();

		for (int i = 0; i < masGroup.size(); i++)
		{
			hm = masGroup.get(i);
			strGroupTitle = hm.get("title");
			// Only the label uses the language; the click below keys on the "title" entry, which
			// station maps also carry.
			if (lang.equals("ru")) strGroupTitle = hm.get("titleRu");
			
	    	bRadio = new Button(this);
	    	bRadio.setId(i);
	    	bRadio.setText(strGroupTitle + "   (" + hm.get("number") + ")");
	    	
	    	bRadio.setWidth(W - (int)(32 * ss));
	    	bRadio.setHeight((int)(100 * ss));
	    	
	    	bRadio.setOnClickListener(new View.OnClickListener() 
	    	{
				@Override
				public void onClick(View v) 
				{
					btn = (Button)v;
					hm = masGroup.get(btn.getId());
					// The group key passed on is the exact String object from the group map, as
					// AddStations matches by reference.
					strGroupCur = hm.get("title");
			    	AddStations(strGroupCur);
			    	status = "station";
				}
	    	});
	    	
	    	TableRow tr = new TableRow(this);
	    	tr.setGravity(Gravity.CENTER_HORIZONTAL);
	    	
	    	tr.addView(bRadio);
	    	table.addView(tr);
		}
	}
	
	public void AddStations(String group)
	{
		table.removeAllViews();

		for (int i = 0; i < masStation.size(); i++)
		{
			hm = masStation.get(i);
			strGroupTitle = hm.get("group");
			strStationTitle = hm.get("station");
			
			// == compares references: a station matches only when its "group" entry is the same
			// String object as the argument, as ReadXml stores it for the group that AddGroups
			// passes on.
			if (strGroupTitle == group)
			{
		    	TableRow tr = new TableRow(this);
		    	tr.setGravity(Gravity.CENTER);

				bRadio = new Button(this);
		    	bRadio.setId(i);
		    	bRadio.setWidth(W - (int)(100 * ss));
		    	bRadio.setHeight((int)(100 * ss));
		    	bRadio.setHighlightColor(Color.GRAY);
		    	
		    	bRadio.setText(strStationTitle);
		    	
		    	if (lang.equals("ru") && hm.containsKey("stationRu"))
		    		bRadio.setText(hm.get("stationRu"));
		    	
		    	// Only stations that had channel children carry "number", so the count appears
		    	// only on entries that open a channel list.
		    	if (hm.containsKey("number"))
		    		bRadio.setText(bRadio.getText() + "   (" + hm.get("number") + ")");
		    	
		    	bRadio.setOnClickListener(new View.OnClickListener() 
		    	{
					@Override
					public void onClick(View v) 
					{
						SelectButton(v);
						btn = (Button)v;
						hm = masStation.get(btn.getId());
						strStationCur = hm.get("station");
						
			    		if (hm.containsKey("url"))
						{
							link = hm.get("url");
							Stop();
							SetLink();
							Play();
						}

						else
						{
							table.removeAllViews();
							AddChannels(strStationCur);
					    	status = "channel";
						}
					}
		    	});
		    	tr.addView(bRadio);
		    	
		    	CheckBox cb = new CheckBox(this);
		    	cb.setId(i);
		    	cb.setText("");
		    	// Stations without a url cannot be favorited, so their checkbox is kept hidden
		    	// while still holding its place in the row.
		    	if (!masStation.get(i).containsKey("url")) cb.setVisibility(View.INVISIBLE);
		    	// Checked is set before the listener is attached, so rows for existing favorites
		    	// do not add a duplicate entry.
		    	if (CheckStationInFav(i)) cb.setChecked(true);
		    	
		    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		    	{
		            public void onCheckedChanged(CompoundButton btn, boolean isChecked) 
		            {
		            	hm = masStation.get(btn.getId());
		            	
		            	if (isChecked)
		            	{
		            		if (hm.containsKey("url"))
		            		{
			                	hm2 = new HashMap<String, String>();
			                	hm2.put("station", hm.get("station"));
			                	hm2.put("url", hm.get("url"));
			                	masFav.add(hm2);
		            		}
		            	}
		            	else
		            	{
		            		for (int k = 0; k < masFav.size(); k++)
			            	{
			                	hm2 = masFav.get(k);
			                	// Every favorite with the same title is removed. k is decremented
			                	// after remove so that the entry shifted into slot k is checked
			                	// next; removing index 1 of three entries moves the third entry to
			                	// index 1, which is then tested.
			                	if ((hm.get("station")).equals(hm2.get("station")))
			                		masFav.remove(k--);
			            	}
		            	}
		            }
		        });
		    	tr.addView(cb);

		    	table.addView(tr);
			}
		}
	}

	/**
	 * Favorites are matched by display title only, not by url.
	 */
	public boolean CheckStationInFav(int i)
	{
		boolean res = false;
		
		hm = masStation.get(i);
		for (int k = 0; k < masFav.size(); k++)
    	{
        	hm2 = masFav.get(k);
        	if ((hm.get("station")).equals(hm2.get("station")))
        	{
        		res = true;
        		break;
        	}
    	}
		
		return res;
	}
	
	public boolean CheckChannelInFav(int i)
	{
		boolean res = false;
		
		hm = masChannel.get(i);
		for (int k = 0; k < masFav.size(); k++)
    	{
        	hm2 = masFav.get(k);
        	// Channel favorites store the channel title under "station", so the channel title is
        	// compared with that key.
        	if ((hm.get("channel")).equals(hm2.get("station")))
        	{
        		res = true;
        		break;
        	}
    	}
		
		return res;
	}

	/**
	 * Every table row built here has a Button as its first child, so the cast holds for any level.
	 * All buttons are reset to normal and the clicked one is bolded.
	 */
	public void SelectButton(View v)
	{
		for (int i = 0; i < table.getChildCount(); i++)
		{
			TableRow row = (TableRow)table.getChildAt(i);
			btn = (Button)row.getChildAt(0);
			btn.setTypeface(Typeface.DEFAULT);
		}

		btn = (Button)v;
		btn.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public void AddChannels(String station)
	{
		table.removeAllViews();

		for (int i = 0; i < masChannel.size(); i++)
		{
			strStationTitle = masChannel.get(i).get("station");
			strChannelTitle = masChannel.get(i).get("channel");
			
			// Same reference match as in AddStations: the argument must be the very String object
			// ReadXml stored as the station title.
			if (strStationTitle == station)
			{
		    	bRadio = new Button(this);
		    	bRadio.setId(i);
		    	bRadio.setText(strChannelTitle);
		    	
		    	bRadio.setWidth(W - (int)(100 * ss));
		    	bRadio.setHeight((int)(100 * ss));

		    	bRadio.setOnClickListener(new View.OnClickListener() 
		    	{
					@Override
					public void onClick(View v) 
					{
						SelectButton(v);
						// SelectButton leaves btn pointing at v, so the id read here is the
						// clicked button's index into masChannel.
						hm = masChannel.get(btn.getId());
						
						strStationCur = hm.get("station");
						link = hm.get("url");
						Stop();
						SetLink();
						Play();
					}
		    	});

		    	TableRow tr = new TableRow(this);
		    	tr.setGravity(Gravity.CENTER_HORIZONTAL);
		    	
		    	tr.addView(bRadio);
		    	
		    	CheckBox cb = new CheckBox(this);
		    	cb.setId(i);
		    	cb.setText("");
		    	if (CheckChannelInFav(i)) cb.setChecked(true);
		    	
		    	cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		    	{
		            public void onCheckedChanged(CompoundButton btn, boolean isChecked) 
		            {
		            	hm = masChannel.get(btn.getId());
		            	
		            	if (isChecked)
		            	{
		            		if (hm.containsKey("url"))
		            		{
			                	hm2 = new HashMap<String, String>();
			                	// The channel title is saved under "station" so that favorites
			                	// from stations and from channels share one format for AddFav and
			                	// SaveData.
			                	hm2.put("station", hm.get("channel"));
			                	hm2.put("url", hm.get("url"));
			                	masFav.add(hm2);
		            		}
		            	}
		            	else
		            	{
		            		for (int k = 0; k < masFav.size(); k++)
			            	{
			                	hm2 = masFav.get(k);
			                	if ((hm.get("channel")).equals(hm2.get("station")))
			                		masFav.remove(k--);
			            	}
		            	}
		            }
		        });
		    	tr.addView(cb);

		    	table.addView(tr);
			}
		}
	}
	
	@SuppressLint("NewApi")
    public void InitPlayer()
    {
		// One MediaPlayer is reused for every stream: SetLink resets it, and onDestroy or the exit
		// dialog releases it.
		player = new MediaPlayer();
	
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		SetVolume(volume);
    	
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() 
		{
	        @Override
	        public void onBufferingUpdate(MediaPlayer mp, int percent) 
	        {
	        	// Buffering percent replaces the timer's progress value while the stream loads.
	        	progress.setProgress(percent);
	        	progress.setSecondaryProgress(percent);
		        
	        	Log.i("Buffering", "" + percent);
	        }
	    });	
    }

	public void InitPlayerMulti()
    {
    	// Every callback is empty, so the MultiPlayer built below gets no reaction to start, stop,
    	// metadata or errors.
    	PlayerCallback clb = new PlayerCallback() 
    	{
			public void playerStarted() 
			{
			   
			}

			public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) 
			{
			}

			public void playerException(Throwable t) 
			{
			}

			public void playerMetadata(String arg0, String arg1) 
			{
			}

			public void playerStopped(int arg0) 
			{
			}

			public void playerAudioTrackCreated(AudioTrack arg0) 
			{
			}
    	};
    	
    	playerMulti = new MultiPlayer(clb);
    }

	/**
	 * Must run before Play: reset returns the player to the idle state in which setDataSource is
	 * accepted, and prepareAsync needs a source. The progress bar is reset to scale 1 and shown,
	 * and the grow timer starts.
	 */
	@SuppressLint("NewApi")
	public void SetLink()
	{
		try 
		{
			player.reset();
			player.setDataSource(link);
			
			progress.setScaleX(1);
			progress.setVisibility(ProgressBar.VISIBLE);
			ctimer.start();
		} 
		catch (IllegalArgumentException e) 
		{
			e.printStackTrace();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
	}
	
	@SuppressLint("NewApi")
	public void Play()
	{
    	// Play stays disabled during preparation; onPrepared enables Stop, and only Stop enables
    	// Play again.
    	bPlay.setEnabled(false);

		try 
		{
			player.prepareAsync();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		}
		
		// When preparation finishes, playback starts, Stop is enabled, and the loading bar is
		// hidden, reset and its timer cancelled.
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() 
		{
			@Override
			@SuppressLint("NewApi")
			public void onPrepared(MediaPlayer mp) 
			{
				 player.start();
				 bStop.setEnabled(true);
				 progress.setVisibility(ProgressBar.INVISIBLE);
				 progress.setScaleX(1);
				 ctimer.cancel();
			}
		});
	}
	
	public void Stop()
	{
		if (player != null)
		{
	        // stop is called only while playing. The button states are switched whenever a player
	        // exists, even if nothing was playing.
	        if (player.isPlaying()) player.stop();
	        
	        bPlay.setEnabled(true);
			bStop.setEnabled(false);

			progress.setVisibility(ProgressBar.INVISIBLE);
		}
	}
	
	@Override
    public void onPause() 
    {
    	super.onPause();
    	// Saving on every pause keeps favorites, language, volume and pan even when the activity
    	// is killed without the exit dialog.
    	SaveData();
    }

	@Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	player.release();
    }

	class ViewPagerAdapter extends FragmentPagerAdapter 
	{
	    /**
	     * Parallel lists: a fragment and its title share the same index, as addFragment appends
	     * one to each.
	     */
	    private final List<Fragment> mFragmentList = new ArrayList<>();
	    private final List<String> mFragmentTitleList = new ArrayList<>();

	    public ViewPagerAdapter(FragmentManager manager) 
	    {
	        super(manager);
	    }

	    @Override
	    public Fragment getItem(int position) 
	    {
	        return mFragmentList.get(position);
	    }

	    @Override
	    public int getCount() 
	    {
	        return mFragmentList.size();
	    }

	    public void addFragment(Fragment fragment, String title) 
	    {
	        mFragmentList.add(fragment);
	        mFragmentTitleList.add(title);
	    }

	    @Override
	    public CharSequence getPageTitle(int position) 
	    {
	        return mFragmentTitleList.get(position);
	    }
	}
	
	class UpdateTime extends TimerTask
	{
		@SuppressLint("NewApi")
		@Override
	    public void run()
		{
		}
	}
}
