package com.galsavel.rssreader;

import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Setting;
import com.galsavel.rssreader.bo.TextLine;
import com.galsavel.rssreader.http.RequestFactory;
import com.galsavel.rssreader.http.ResponseHandler;
import com.galsavel.rssreader.rms.RecordStoreManager;
import com.galsavel.rssreader.ui.ArticleView;
import com.galsavel.rssreader.ui.CommandListener2;
import com.galsavel.rssreader.ui.FeedTreeView;
import com.galsavel.rssreader.ui.FormScreens;
import com.galsavel.rssreader.ui.ItemList;
import com.galsavel.rssreader.ui.MenuItem;
import com.galsavel.rssreader.ui.ProgressCanvas;
import com.galsavel.rssreader.ui.ReaderCanvas;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Contains the global constants, variables and helper methods that
 * are available to all classes. This class is a singleton and can be obtained
 * from any class within the project by AppState.getInstance().
 */
public final class AppState
{

	// *********************************
	// ***** Application Variables *****
	// *********************************

	// Global objects 
	public ReaderCanvas canvas;
	public CommandListener2 commandListener;
	public FeedTreeView feedTree;
	public ItemList itemList;
	public ArticleView articleView;
	public FormScreens screens;
	public RSSReader midlet;

	public Display display;

	public Timer timer;
	public ProgressCanvas progressCanvas;
	public RecordStoreManager store;
	public ResponseHandler reader;
	public RequestFactory requests;

	// Commands 
	public MenuItem optionsCommand;
	public MenuItem exitCommand;
	public MenuItem backCommand;
	public MenuItem stopCommand;
	public MenuItem cancelCommand;
	public MenuItem selectCommand;
	public MenuItem expandCommand;
	public MenuItem collapseCommand;
	public MenuItem addCommand;
	public MenuItem okCommand;
	public MenuItem yesCommand;
	public MenuItem noCommand;

	public String favoritesFeedName = "fo0o0o0";

	/** Singleton pattern.*/
	private static AppState instance;
	public static int bytesReceived = 0;
	public static int bytesSent = 0;

	private String profiles;

	public String sessionId = null;
	public String errorMessage = null;

	public boolean enabled = false;

	// Options & Subscription Settings
	public String serverUrl = "http://www.feeds.example/rss/actionservlet";
	public String loginStatus = "N";
	public String nickname = " ";
	public String password = "";
	public String maxArticles = "10";
	public String theme = "Standard";
	public String language = "English";
	public String accentColor = "FF0000";
	public String naText = "N/A";
	public String updateInterval = "10";
	public String lastSyncText = "N/A";
	public String maxItems = "10";
	public String fontSize = "0";
	public String showImages = "N";
	public String viewMode = "2";
	public String syncState = "0";
	public String wrapText = "Y";
	public String splitView = "N";
	public String userName = "guest";

	// UI Messages 
	public String msgInitializing;
	public String progressMessage;
	public String msgLoadingImages;
	public String progressLabel;
	public String exitLabel;
	public String backLabel;
	public String optionsLabel;
	public String cancelLabel;
	public String stopLabel;
	public String selectLabel;
	public String expandLabel;
	public String collapseLabel;
	public String okLabel;
	public String loginLabel;
	public String usernameLabel;
	public String passwordLabel;
	public String selectLanguageTitle;
	public String selectThemeTitle;
	public String maxArticlesHint;
	public String noLabel;
	public String yesLabel;
	public String errorTitle;
	public String passwordMismatch;
	public String wrongPassword;
	public String enterNameText;
	public String existsText;
	public String addToFolderLabel;
	public String nameLabel;
	public String urlLabel;
	public String folderNameLabel;
	public String unreadLabel;
	public String allLabel;
	public String updateLabel;
	public String markReadLabel;
	public String selectedLabel;
	public String manageFeedsLabel;
	public String deleteLabel;
	public String settingsLabel;
	public String helpLabel;
	public String aboutLabel;
	public String addFeedLabel;
	public String addKeywordFeedLabel;
	public String addFolderLabel;
	public String popularFeedsLabel;
	public String newFolderLabel;
	public String accountLabel;
	public String downloadLabel;
	public String languageLabel;
	public String themesLabel;
	public String emailThisLabel;
	public String readFullLabel;
	public String invalidUserMsg;
	public String newsSourceLabel;
	public String keywordRequiredMsg;
	public String emailAddressLabel;
	public String enterEmailMsg;
	public String connectingMsg;
	public String googleNewsLabel;
	public String yahooNewsLabel;
	public String invalidGzipMsg;
	public String invalidGzipBlockMsg;
	public String httpResponseLabel;
	public String invalidRequestMsg;
	public String networkDeniedMsg;
	public String serverNotFoundMsg;
	public String dataErrorMsg;
	public String downloadedLabel;
	public String uploadedLabel;
	public String bytesLabel;
	public String informationTitle;
	public String listUpdatedMsg;
	public String downloadImageLabel;
	public String emailSentMsg;
	public String processingErrorMsg;
	public String invalidValueMsg;
	public String invalidPasswordMsg;
	public String emptyFieldMsg;
	public String topLevelLabel;
	public String doneLabel;
	public String myFeedsLabel;
	public String invalidUrlMsg;
	public String keywordsLabel;
	public String markUnreadLabel;
	public String topLevelFolderMsg;
	public String noArticlesMsg;
	public String feedLabel;
	public String folderLabel;
	public String articlesForLabel;
	public String allArticlesLabel;
	public String subitemsQuestion;
	public String deleteActionLabel;
	public String fromMyFeedsLabel;
	public String deleteArticlesForLabel;
	public String maxStoredHint;
	public String emptyNotAllowedMsg;
	public String shouldBeMoreMsg;
	public String accountExpiredMsg;
	public String confirmExitMsg;
	public String allFeedsLabel;
	public String changeUserLabel;
	public String moreThemesLabel;
	public String moreLanguagesLabel;
	public String addLabel;
	public String sendLabel;
	public String confirmResetMsg;
	public String restartMsg;
	public String trialLabel;
	public String licensedLabel;
	public String trialUsedMsg;
	public String accountUsedMsg;
	public String savingLabel;
	public String welcomeTitle;
	public String welcomeText;
	public String guestFeatureMsg;
	public String noUpdatesMsg;
	public String guestExpiredMsg;
	public String imageUnavailableMsg;
	public String fullStoryLabel;
	public String bookmarkFullMsg;
	public String bookmarkThisLabel;
	public String bookmarkExistsMsg;
	public String bookmarksLabel;
	public String displayLabel;
	public String fontLabel;
	public String smallLabel;
	public String mediumLabel;
	public String splitViewLabel;
	public String headerLabel;
	public String invalidOperationMsg;
	public String unknownErrorMsg;
	public String timeoutMsg;
	public String hideLabel;
	public String largeLabel;
	public String wrapTextLabel;

	// *****************************
	// ***** Themes ***************
	// *****************************

	public int backgroundColor;
	public int textColor;
	public int colorBgAlt;
	public int thumbLightColor;
	public int itemText;
	public int separatorLightColor;
	public int selectionFillColor;
	public int borderColor;
	public int highlightColor;
	public int tickerBackgroundColor;
	public int lineColor;
	public int thumbFillColor;
	public int colorAccent;
	public int headerTextColor;
	public int arrowColor;
	public int selectionBorderColor;
	public int selectedTextColor;
	public int highlightTextColor;
	public int softKeyTextColor;
	public int barBorderColor;
	public int selectionColor;
	public int colorHeaderFg;
	public int thumbDarkColor;
	public int colorRowFg;
	public int thumbBorderColor;
	public int colorFocusFg;
	public int boxColor;
	public int colorPopupFg;
	public int focusFill;
	public int colorSoftKeyFg;
	public int colorDialogBg;
	public int colorDialogFg;
	public int unreadText;
	public int focusText;
	public int focusBorder;
	public int colorError;

	public int frameColor;
	public int colorCanvasBg;

	// Wait image bar colors
	public int colorBar1;
	public int colorBar2;
	public int colorBar3;
	public int colorBar4;
	public int colorBar5;
	public int colorBar6;
	public int progressColor;
	public int colorDefault;


	// *****************************
	// ***** Fonts and Metrics *****
	// *****************************

	public Font textFont, italicFont, boldFont, boldItalicFont;

	// *****************************
	// ***** Raw Image Data  *******
	// *****************************


	private Image waitImage,
			header1Image,
			header2Image,
			rfImage,
			urfImage,
			urImage, 
			pImage,
			mImage,
			fImage,
			favImage,
			vhdImage,
			vdImage,      	
			imgImage,
			cbgImage,
			v1Image,
			h1Image,
			lbImage,
			rbImage,
			rtImage,
			chkImage,
			uchkImage,
			placeholderImage; 

	private String platform = null;


	// *****************************
	// ***** SystemFile States *****
	// *****************************

	/** Default folder, loaded on first use.*/
	public com.galsavel.rssreader.bo.Folder defaultFolder;

	/** User's folder containing the folder structure and feed list.*/
	public com.galsavel.rssreader.bo.Folder rootFolder;

	/** The stored data the default folder is loaded from.*/
	public String defaultTreeData = null;

	public String requestedId;

	public String pendingValue;

	// *****************************
	// ***** Tables ****************
	// *****************************

	public Hashtable itemTable = new Hashtable();  

	/** Feeds by name*/
	public Hashtable feeds = new Hashtable();

	public Hashtable folders = new Hashtable();

	public String googleFeedUrl = "http://news.google.com/news?output=rss{q=";
	public String yahooFeedUrl = "http://news.search.yahoo.com/news/rss?ei=UTF-8{p=";

	public byte lastCommand;

	private String profileList = null;

	public String initialSyncState() { 
		return "guestuser";
	}


	/** 
	 * Resets the instance. 
	 */
	public static void reset(){
		// The old instance's Timer is cancelled, and the next getInstance() builds a new instance
		// with its own Timer. The static counters are not reset.
		if (instance != null)
			instance.timer.cancel();
		instance = null;
	}


	/**
	 * Unlike getProfiles(), this returns "" instead of null when the property is missing.
	 */
	public String getProfile() {
		if (profileList == null)
			profileList = System.getProperty("microedition.profiles");
		if (profileList == null)
			return "";
		return profileList;
	} // end of method getProfile()

	/**
	 * Builds the welcome entry for the given index.
	 * @param selected 0 for the welcome text, 1 for the sign-in prompt
	 * @return The entry
	 */
	public Setting buildSetting(int selected){
		Setting set = new Setting();
		if (selected == 0){
			set.link = instance.welcomeTitle;
			set.title = instance.welcomeTitle;
			set.text = instance.welcomeText;
		}else if (selected == 1){
			// The trailing "1" keeps the link of the sign-in entry apart from the welcome entry.
			// Any other index gives an empty Setting.
			set.link = instance.welcomeTitle+"1";
			set.title = instance.welcomeTitle;
			set.text = "<b> Welcome to Newstouch </b> \n\n" +
					"If you have signed up for a free trial at <b> www.reader.example </b> or purchased Newstouch select \"Yes\". " +
					"\n\nOtherwise select \"No\" to see our default feeds as a guest user.";
		}
		return set;
	} 

	/** 
	 *Constructor. Creates the timer.
	 */
	private AppState()
	{
		timer = new Timer();
	}

	/**
	 * Apply the current settings.
	 */
	public void applySettings(){
		// viewMode must parse as an int. Clearing items makes the list be built again under the
		// new settings.
		instance.canvas.changeScreen(Integer.parseInt(instance.viewMode));
		instance.canvas.wrapItemText = instance.wrapText.equals("Y");
		instance.itemList.items = null;
		// Set fonts and metrics
		initFonts();
		// Set menu labels
		instance.commandListener.resetMenus();
		instance.commandListener.updateSoftKeys();
	}


	/** Text used to compare the widths of the plain and bold fonts
	 */
	private static final String FONT_TEST_STRING = "Font Test String!!";

	/** true if the plain and bold fonts have different widths*/
	public static boolean fontWidthDiffers;

	/**
	 * This compares the widths of one fixed string, so it needs textFont and boldFont to be set
	 * first.
	 */
	private void checkFontMetrics() {
		fontWidthDiffers =
				( textFont.stringWidth(FONT_TEST_STRING) !=
				boldFont.stringWidth(FONT_TEST_STRING)
				);
	}

	/**
	 *Set fonts and metrics from current settings.
	 */
	public void initFonts(){
		int size = Font.SIZE_MEDIUM;
		// "0" selects the small font. Any other value selects medium.
		if (instance.fontSize.equals("0"))
			size = Font.SIZE_SMALL;
		textFont     = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN , size);
		boldFont      = Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_BOLD, size);
		boldItalicFont  = Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_BOLD | Font.STYLE_ITALIC, size);
		italicFont    = Font.getFont(Font.FACE_SYSTEM,  Font.STYLE_ITALIC, size);
		checkFontMetrics();
	}

	/**
	 * Returns the J2ME Platform.
	 * @return String
	 */
	public String getPlatform() {
		if (platform == null) {
			platform = System.getProperty("microedition.platform");
			if (platform == null)
				platform = "";
			// Only the part before the first "/" is kept, so "ABC/1.0" becomes "ABC". The result
			// is cached; a missing property gives "", as in getProfile.
			int slash = platform.indexOf("/");
			if (slash > 0)
				platform = platform.substring(0, slash);
		} // end if
		return platform;
	} // end of method getPlatform()


	public String getProfiles() {
		if (profiles == null)
			profiles = System.getProperty("microedition.profiles");
		return profiles;
	} // end of method getProfiles()
	private int maxArticlesCache=-1;
	/**
	 * Returns the max articles and caches the value.
	 * @return The max articles
	 */
	public int getMaxArticles(){
		// -1 marks an empty cache. Assigning maxArticles directly leaves the old value cached, so
		// use setMaxArticles. A non-numeric value throws NumberFormatException.
		if (maxArticlesCache==-1){
			maxArticlesCache=Integer.parseInt(maxArticles);
		}
		return maxArticlesCache;
	}
	
	/**
	 * Steps 3 and 4 both show the loading-images message.
	 */
	public void showLoadingProgress() {
		instance.progressCanvas.setProgress(3, msgLoadingImages);
		instance.progressCanvas.setProgress(4, instance.msgLoadingImages);
	}

	/**
	 * Returns the placeholder image.
	 * @return The placeholder image
	 */
	public Image getPlaceholderImage(){
		if (placeholderImage!=null)return placeholderImage;
		placeholderImage = loadImage("/res/ph.png");
		return placeholderImage;
	}
	


	public Image getTopBarImage(){
		if (header1Image!=null)return header1Image;
		header1Image = loadImage("/res/h_1.png");
		return header1Image;
	}

	public Image getHeaderImage(){
		if (header2Image!=null)return header2Image;
		header2Image = loadImage("/res/h_2.png");
		return header2Image;
	}

	public Image getRfImage(){
		if (rfImage!=null)return rfImage;
		rfImage = loadImage("/res/rf.png");
		return rfImage;
	}
	public Image getUrfImage(){
		if (urfImage!=null)return urfImage;
		urfImage = loadImage("/res/urf.png");
		return urfImage;
	}
	public Image getUrImage(){
		if (urImage!=null)return urImage;
		urImage = loadImage("/res/ur.png");
		return urImage;
	}
	public Image getPImage(){
		if (pImage!=null)return pImage;
		pImage = loadImage("/res/p.png");
		return pImage;
	}
	public Image getMImage(){
		if (mImage!=null)return mImage;
		mImage = loadImage("/res/m.png");
		return mImage;
	}
	public Image getFImage(){
		if (fImage!=null)return fImage;
		fImage = loadImage("/res/f.png");
		return fImage;
	}
	public Image markIcon(){
		if (favImage!=null)return favImage;
		favImage = loadImage("/res/fav.png");
		return favImage;
	}
	public Image getVhdImage(){
		if (vhdImage!=null)return vhdImage;
		vhdImage = loadImage("/res/vhd.png");
		return vhdImage;
	}
	public Image lineImage(){
		if (vdImage!=null)return vdImage;
		vdImage = loadImage("/res/vd.png");
		return vdImage;
	}
	public Image arrowIcon(){
		if (imgImage!=null)return imgImage;
		imgImage = loadImage("/res/img.png");
		return imgImage;
	}
	public Image getSoftKeyBarImage(){
		if (cbgImage!=null)return cbgImage;
		cbgImage = loadImage("/res/cbg.png");
		return cbgImage;
	}
	
	public Image getV1Image(){
		if (v1Image!=null)return v1Image;
		v1Image = loadImage("/res/v1.png");
		return v1Image;
	}
	public Image getH1Image(){
		if (h1Image!=null)return h1Image;
		h1Image = loadImage("/res/h1.png");
		return h1Image;
	}
	public Image getLbImage(){
		if (lbImage!=null)return lbImage;
		lbImage = loadImage("/res/lb.png");
		return lbImage;
	}
	public Image getRbImage(){
		if (rbImage!=null)return rbImage;
		rbImage = loadImage("/res/rb.png");
		return rbImage;
	}
	public Image getRtImage(){
		if (rtImage!=null)return rtImage;
		rtImage = loadImage("/res/rt.png");
		return rtImage;
	}
	public Image getChkImage(){
		if (chkImage!=null)return chkImage;
		chkImage = loadImage("/res/chk.png");
		return chkImage;
	}
	public Image getUchkImage(){
		if (uchkImage!=null)return uchkImage;
		uchkImage = loadImage("/res/uchk.png");
		return uchkImage;
	}


	public Image getWaitImage(){
		if (waitImage==null){
			// There are six bars 10 px wide with 1 px gaps, 11*6-1 = 65 px in all and 13 px high.
			// The image is drawn once with the colors at first use and is not redrawn when the
			// theme changes.
			waitImage = Image.createImage(11*6-1,13);
			Graphics g = waitImage.getGraphics();
			int w = 10;
			g.setColor(instance.colorBar1);
			g.fillRect(0,0,w,13);
			g.setColor(instance.colorBar2);
			g.fillRect(w+1,0,w,13);
			g.setColor(instance.colorBar3);
			g.fillRect(2*(w+1),0,w,13);
			g.setColor(instance.colorBar4);
			g.fillRect(3*(w+1),0,w,13);
			g.setColor(instance.colorBar5);
			g.fillRect(4*(w+1),0,w,13);
			g.setColor(instance.colorBar6);
			g.fillRect(5*(w+1),0,w,13);
		}
		return waitImage;
	}

	/**
	 * returns the singleton instance.
	 * @return	The singleton instance
	 */
	public static AppState getInstance() {
		if (instance == null)
			instance = new AppState();
		return instance;
	} // end of method getInstance()

	/**
	 * Sets the theme and its colors.
	 */
	public void setTheme(String theme){
		this.theme=theme;
		// "Standard" is built in; any other name reads its stored theme, the 46 colors below as
		// "RRGGBB~" in this order.
		if ("Standard".equals(theme)){
			backgroundColor        = 0xFFFFFF;
			textColor        = 0x000000;
			colorBgAlt     = 0x585954;
			thumbLightColor   = 0xFFFFFF;
			itemText     = 0x585954;
			separatorLightColor     = 0xFFFFFF;

			selectionFillColor   = 0xE2E2E1;
			borderColor    = 0x868686;
			highlightColor = 0xDCE8B3;
			tickerBackgroundColor     = 0xEEEEEE;
			lineColor   = 0xC6C6C6;
			thumbFillColor     = 0xAAAAAB;

			colorAccent    = 0xFFFFFF;
			headerTextColor  = 0x040305;

			arrowColor      = 0x72A3CB;

			selectionBorderColor     = 0x4384BB;
			selectedTextColor     = 0x2B6A9F;

			highlightTextColor = 0x12395A;

			softKeyTextColor = 0x000000;

			barBorderColor = 0x878787;
			selectionColor = 0xDFEABF;
			colorHeaderFg = 0xC5C5C5;
			thumbDarkColor = 0x3D3D3D;
			colorRowFg = 0xC3C3C1;

			thumbBorderColor  = 0x64655F;
			colorFocusFg  = 0x959595;


			boxColor  = 0xEEEEEE;
			colorPopupFg  = 0x969696;

			focusFill  = 0xEEEEEE;
			colorSoftKeyFg  = 0xC7C7C7;


			colorDialogBg  = 0xFFFFFF;
			colorDialogFg  = 0xE9E9E9;


			unreadText = 0x000000;
			focusText = 0x14191D;
			focusBorder = 0x2776B9;

			colorError = 0xFF0000;
			frameColor = 0x040305;

			colorCanvasBg = 0xFFFFFF;


			// Wait image bar colors
			colorBar1 = 0xE4CCCC;
			colorBar2 = 0xE4B1B6;
			colorBar3 = 0xE8989B;
			colorBar4 = 0xD57B7A;
			colorBar5 = 0xD55F5F;
			colorBar6 = 0xBB3033;
			progressColor = 0x2A6293;
			colorDefault = 0xC0C0C0;
		}else{
			Enumeration e = split(new String((byte[])instance.store.loadSkin(theme)[1]),"~",false).elements();
			backgroundColor=nextColor(e);textColor=nextColor(e);colorBgAlt=nextColor(e);thumbLightColor=nextColor(e);itemText=nextColor(e);separatorLightColor=nextColor(e);
			selectionFillColor=nextColor(e);borderColor=nextColor(e);highlightColor=nextColor(e);tickerBackgroundColor=nextColor(e);lineColor=nextColor(e);thumbFillColor=nextColor(e);
			colorAccent=nextColor(e);headerTextColor=nextColor(e);arrowColor=nextColor(e);selectionBorderColor=nextColor(e);selectedTextColor=nextColor(e);highlightTextColor=nextColor(e);
			softKeyTextColor=nextColor(e);barBorderColor=nextColor(e);selectionColor=nextColor(e);colorHeaderFg=nextColor(e);thumbDarkColor=nextColor(e);colorRowFg=nextColor(e);
			thumbBorderColor=nextColor(e);colorFocusFg=nextColor(e);boxColor=nextColor(e);colorPopupFg=nextColor(e);focusFill=nextColor(e);colorSoftKeyFg=nextColor(e);
			colorDialogBg=nextColor(e);colorDialogFg=nextColor(e);unreadText=nextColor(e);focusText=nextColor(e);focusBorder=nextColor(e);colorError=nextColor(e);
			frameColor=nextColor(e);colorCanvasBg=nextColor(e);colorBar1=nextColor(e);colorBar2=nextColor(e);colorBar3=nextColor(e);colorBar4=nextColor(e);
			colorBar5=nextColor(e);colorBar6=nextColor(e);progressColor=nextColor(e);colorDefault=nextColor(e);
		}
	}

	private static int nextColor(Enumeration e){
		return Integer.parseInt(e.nextElement().toString(),16);
	}


	public void setLanguage(String language){
		this.language=language;
		if ("English".equals(language)){
			msgInitializing = "Initializing";
			instance.progressCanvas.setProgress(1, instance.msgInitializing);
			msgLoadingImages = "Loading images";
			progressMessage = "Generating screens";
			progressLabel = "Updating";
			exitLabel="Exit";backLabel="Back";optionsLabel="Options";cancelLabel="Cancel";stopLabel="Stop";selectLabel="Select";expandLabel="Expand";collapseLabel="Collapse";okLabel="Ok";
			loginLabel="Log In";usernameLabel="Username";passwordLabel="Password";selectLanguageTitle="Select language";selectThemeTitle="Select theme:";maxArticlesHint="Maximum articles downloaded per feed";
			noLabel="No";yesLabel="Yes";errorTitle="Error";passwordMismatch="Entered Passwords do not match";wrongPassword="Current Password is wrong";
			enterNameText="Enter Name";existsText="Already exists";addToFolderLabel="Add to folder";nameLabel="Name";urlLabel="Url";
			folderNameLabel="Folder name";unreadLabel="unread";allLabel="All";updateLabel="Update";markReadLabel="Mark Read";selectedLabel="Selected";
			manageFeedsLabel="Manage Feeds";deleteLabel="Delete";settingsLabel="Settings";helpLabel="Help";aboutLabel="About";addFeedLabel="Add Feed";
			addKeywordFeedLabel="Add Keyword Feed";addFolderLabel="Add Folder";popularFeedsLabel="Popular Feeds";newFolderLabel="New folder..";accountLabel="Account";
			downloadLabel="Download";languageLabel="Language";themesLabel="Themes";emailThisLabel="Email This";readFullLabel="Read Full Story";invalidUserMsg="Invalid User Infomation";
			newsSourceLabel="News source"; keywordRequiredMsg="Enter atleast one KeyWord";emailAddressLabel="Email Address";enterEmailMsg="Enter Email Address";
			connectingMsg="Connecting";googleNewsLabel="Google News";yahooNewsLabel="Yahoo News";invalidGzipMsg="Invalid GZIP format";invalidGzipBlockMsg="Invalid GZIP block";httpResponseLabel="HTTP response code";
			invalidRequestMsg="Invalid request";networkDeniedMsg="Network access is not allowed. Check your network settings.";serverNotFoundMsg="Server not found";dataErrorMsg="Data processing error";downloadedLabel="Downloaded";
			uploadedLabel="Uploaded";bytesLabel="bytes";informationTitle="Information";listUpdatedMsg="List Updated";downloadImageLabel="Download Image";emailSentMsg="Your email has been sent";
			processingErrorMsg="Error While Processing";invalidValueMsg="Invalid Value";invalidPasswordMsg="Password is not valid";emptyFieldMsg="One Of the fields is empty";topLevelLabel="Top Level";
			doneLabel="Done";myFeedsLabel="My Feeds";invalidUrlMsg="Invalid url";keywordsLabel="Keywords";markUnreadLabel="Mark Unread";topLevelFolderMsg="--Top Level-- Folder Name is not allowed";
			noArticlesMsg="No articles have been downloaded for this feed. Update now?";feedLabel="Feed";folderLabel="Folder";articlesForLabel="Articles For";allArticlesLabel="All Articles For All Feeds";
			subitemsQuestion="and any subitems?";deleteActionLabel="Delete";fromMyFeedsLabel="from My Feeds";deleteArticlesForLabel = "Delete all articles for";maxStoredHint="Maximum number of articles stored per feed";
			emptyNotAllowedMsg="Empty Field Not Allowed";shouldBeMoreMsg="Should be more than";accountExpiredMsg="You account has expired";confirmExitMsg="Do you really want to close Newstouch?";
			allFeedsLabel="all feeds";changeUserLabel="Change User";moreThemesLabel="More themes";moreLanguagesLabel="More Languages";addLabel="Add";
			sendLabel="Send";confirmResetMsg="Do you really want to reset Newstouch? This action can not be reversed";restartMsg="Newstouch will now be closed. Please enter your username and password to log in after starting Newstouch again";
			trialLabel="Trial";licensedLabel="Licensed";trialUsedMsg="Another trial account has already been used on this mobilephone. Only one trial account per mobilephone is allowed";
			accountUsedMsg="This account has already been used on another mobilephone.";savingLabel="Saving";welcomeTitle="Welcome";
			welcomeText="<b> Welcome to Newstouch </b> \nYou haven't added any feeds yet. Add feeds by selecting \n<i> Options > Manage Feeds </i> \nEnter a feed URL or select from our directory of popular feeds. " +
			"\n\nYou can also manage your feeds by logging into your online account at http://www.reader.example";
			guestFeatureMsg="Feature not available for guest user";noUpdatesMsg="No updates";guestExpiredMsg="Guest account has expired. Please visit www.reader.example to sign up for a free trial.";
			imageUnavailableMsg="Image not available";fullStoryLabel="Full story";bookmarkFullMsg="Bookmark list is full.";bookmarkThisLabel="Bookmark This";bookmarkExistsMsg="Bookmark exists";
			bookmarksLabel="Bookmarks";displayLabel="Display";fontLabel="Font";smallLabel="Small";mediumLabel="Medium";splitViewLabel="Split View";headerLabel="Header";
			invalidOperationMsg="Invalid Operation";unknownErrorMsg="Unknown Error";timeoutMsg="Connection timeout";hideLabel="Hide";largeLabel = "Large";
			wrapTextLabel="Wrap text";
		}else{
			// A stored language must be one record holding a single string. Its "~"-separated
			// entries follow exactly the field order below, and each entry ends with "~".
			String[] s = instance.store.readStrings(language);
			if (s!=null && s.length==1){
				try{
					// Inserting, removing or reordering a label here shifts every later label in
					// stored language files.
					Enumeration e = split(s[0],"~",false).elements();
					msgInitializing=e.nextElement().toString();
					// progressCanvas must already exist, because the first label is shown as soon
					// as it is read.
					instance.progressCanvas.setProgress(1, instance.msgInitializing);
					msgLoadingImages=e.nextElement().toString();
					progressMessage=e.nextElement().toString();
					progressLabel=e.nextElement().toString();
					exitLabel=e.nextElement().toString();backLabel=e.nextElement().toString();optionsLabel=e.nextElement().toString();cancelLabel=e.nextElement().toString();stopLabel=e.nextElement().toString();selectLabel=e.nextElement().toString();expandLabel=e.nextElement().toString();collapseLabel=e.nextElement().toString();okLabel=e.nextElement().toString();
					loginLabel=e.nextElement().toString();usernameLabel=e.nextElement().toString();passwordLabel=e.nextElement().toString();selectLanguageTitle=e.nextElement().toString();selectThemeTitle=e.nextElement().toString();maxArticlesHint=e.nextElement().toString();
					noLabel=e.nextElement().toString();yesLabel=e.nextElement().toString();errorTitle=e.nextElement().toString();passwordMismatch=e.nextElement().toString();wrongPassword=e.nextElement().toString();
					enterNameText=e.nextElement().toString();existsText=e.nextElement().toString();addToFolderLabel=e.nextElement().toString();nameLabel=e.nextElement().toString();urlLabel=e.nextElement().toString();
					folderNameLabel=e.nextElement().toString();unreadLabel=e.nextElement().toString();allLabel=e.nextElement().toString();updateLabel=e.nextElement().toString();markReadLabel=e.nextElement().toString();selectedLabel=e.nextElement().toString();
					manageFeedsLabel=e.nextElement().toString();deleteLabel=e.nextElement().toString();settingsLabel=e.nextElement().toString();helpLabel=e.nextElement().toString();aboutLabel=e.nextElement().toString();
					addFeedLabel=e.nextElement().toString();addKeywordFeedLabel=e.nextElement().toString();addFolderLabel=e.nextElement().toString();popularFeedsLabel=e.nextElement().toString();newFolderLabel=e.nextElement().toString();
					accountLabel=e.nextElement().toString();downloadLabel=e.nextElement().toString();languageLabel=e.nextElement().toString();themesLabel=e.nextElement().toString();
					emailThisLabel=e.nextElement().toString();readFullLabel=e.nextElement().toString();invalidUserMsg=e.nextElement().toString();newsSourceLabel=e.nextElement().toString();
					keywordRequiredMsg=e.nextElement().toString();emailAddressLabel=e.nextElement().toString();enterEmailMsg=e.nextElement().toString();connectingMsg=e.nextElement().toString();
					googleNewsLabel=e.nextElement().toString();yahooNewsLabel=e.nextElement().toString();invalidGzipMsg=e.nextElement().toString();invalidGzipBlockMsg=e.nextElement().toString();
					httpResponseLabel=e.nextElement().toString();invalidRequestMsg=e.nextElement().toString();networkDeniedMsg=e.nextElement().toString();serverNotFoundMsg=e.nextElement().toString();
					dataErrorMsg=e.nextElement().toString();downloadedLabel=e.nextElement().toString();uploadedLabel=e.nextElement().toString();bytesLabel=e.nextElement().toString();informationTitle=e.nextElement().toString();
					listUpdatedMsg=e.nextElement().toString();downloadImageLabel=e.nextElement().toString();emailSentMsg=e.nextElement().toString();processingErrorMsg=e.nextElement().toString();
					invalidValueMsg=e.nextElement().toString();invalidPasswordMsg=e.nextElement().toString();emptyFieldMsg=e.nextElement().toString();topLevelLabel=e.nextElement().toString();
					doneLabel=e.nextElement().toString();myFeedsLabel=e.nextElement().toString();invalidUrlMsg=e.nextElement().toString();keywordsLabel=e.nextElement().toString();markUnreadLabel=e.nextElement().toString();
					topLevelFolderMsg=e.nextElement().toString();noArticlesMsg=e.nextElement().toString();feedLabel=e.nextElement().toString();folderLabel=e.nextElement().toString();articlesForLabel=e.nextElement().toString();
					allArticlesLabel=e.nextElement().toString();subitemsQuestion=e.nextElement().toString();deleteActionLabel=e.nextElement().toString();fromMyFeedsLabel=e.nextElement().toString();
					deleteArticlesForLabel=e.nextElement().toString();maxStoredHint=e.nextElement().toString();emptyNotAllowedMsg=e.nextElement().toString();shouldBeMoreMsg=e.nextElement().toString();
					accountExpiredMsg=e.nextElement().toString();confirmExitMsg=e.nextElement().toString();allFeedsLabel=e.nextElement().toString();changeUserLabel=e.nextElement().toString();
					moreThemesLabel=e.nextElement().toString();moreLanguagesLabel=e.nextElement().toString();addLabel=e.nextElement().toString();sendLabel=e.nextElement().toString();
					confirmResetMsg=e.nextElement().toString();restartMsg=e.nextElement().toString();trialLabel=e.nextElement().toString();licensedLabel=e.nextElement().toString();
					trialUsedMsg=e.nextElement().toString();accountUsedMsg=e.nextElement().toString();savingLabel=e.nextElement().toString();
					welcomeTitle=e.nextElement().toString();welcomeText=e.nextElement().toString();
					guestFeatureMsg=e.nextElement().toString();noUpdatesMsg=e.nextElement().toString();guestExpiredMsg=e.nextElement().toString();imageUnavailableMsg=e.nextElement().toString();
					fullStoryLabel=e.nextElement().toString();bookmarkFullMsg=e.nextElement().toString();bookmarkThisLabel=e.nextElement().toString();bookmarkExistsMsg=e.nextElement().toString();
					bookmarksLabel=e.nextElement().toString();displayLabel=e.nextElement().toString();fontLabel=e.nextElement().toString();smallLabel=e.nextElement().toString();mediumLabel=e.nextElement().toString();
					splitViewLabel=e.nextElement().toString();headerLabel=e.nextElement().toString();invalidOperationMsg=e.nextElement().toString();unknownErrorMsg=e.nextElement().toString();
					timeoutMsg=e.nextElement().toString();hideLabel=e.nextElement().toString();largeLabel=e.nextElement().toString();wrapTextLabel=e.nextElement().toString();
				}catch (Exception ex){
					// Too few entries throw NoSuchElementException from nextElement. Any failure,
					// or a missing or malformed record, falls back to the built-in English labels,
					// and the English branch cannot fall back again.
					instance.language="English";
					instance.setLanguage(instance.language);
				}
			}else{
				instance.language="English";
				instance.setLanguage(instance.language);
			}
		}
		// This runs after every language change, so the bookmarks folder is renamed in the new
		// language and the user tree is saved again.
		refreshFavorites();
	}
	/**
	 * The head feed of the root folder holds the bookmarks. Nothing is saved when the root folder
	 * or its head feed is not loaded.
	 */
	private void refreshFavorites(){
		if (instance.rootFolder!=null && instance.rootFolder.headFeed!=null){
			instance.rootFolder.headFeed.displayName = bookmarksLabel;
			instance.store.saveUserTree();
		}
	}

	/**
	 * Creates the menu items from the current labels and command ids.
	 */
	public  void createMenuItems() {

		// Labels are read once at creation, so this must run after setLanguage. Stop and cancel
		// share id 4.
		optionsCommand	   = new MenuItem(optionsLabel, (byte) 1);
		exitCommand        = new MenuItem(exitLabel, (byte) 0);
		backCommand        = new MenuItem(backLabel, (byte) 3);
		stopCommand        = new MenuItem(stopLabel, (byte) 4);
		this.cancelCommand = new MenuItem(cancelLabel, (byte) 4);

		selectCommand      = new MenuItem(selectLabel, (byte) 2);
		expandCommand      = new MenuItem(expandLabel, (byte) 6);
		collapseCommand    = new MenuItem(collapseLabel, (byte) 7);
		addCommand		   = new MenuItem(addLabel, (byte) 8);
		okCommand          = new MenuItem(okLabel, (byte) 5);

		yesCommand         = new MenuItem(yesLabel, (byte) 9);
		noCommand          = new MenuItem(noLabel, (byte) 10);

	}

	/**
	 * Loads an image from the application resources.
	 * @param location  The name of the file in the application bundle
	 * @return          The image instance
	 */
	public Image loadImage(String location) {
		Image img = null;
		try {
			img = Image.createImage(location);
		} // end try
		catch (IOException ex) {
			// A missing resource gives null. The image getters do not cache null, so they try
			// loading again on every call.
			ex.printStackTrace();
		} // end catch
		return img;
	} // end of loadImage(location)


	/**
	 * Shorten a string to fit a width
	 * @param s The text
	 * @param font The font used to measure
	 * @param width The available width
	 * @param i The length to start measuring from, plus one
	 * @return The shortened text, with "..." if it was cut
	 */
	public static String truncate(String s, Font font, int width, int i){
		// i comes in as the starting length plus one. The loop stops at the first length whose
		// prefix is at least width, or at length + 1. The prefix one shorter is kept, and "..." is
		// added only when characters were cut. i must be at least 1.
		i--;
		while(i <= s.length() && font.stringWidth(s.substring(0, i))<width) i++;
		return s.substring(0, i-1) + ((s.length()>i-1)?"...":"");
	}

	/**
	 * Wraps a String into lines dependent on the font.
	 * Lines are broken at space.
	 * @param width The width of a line
	 * @param s
	 * @return The lines.
	 */
	public static TextLine[] wrapText(String s, int width, int indent){

		Vector v = new Vector();
		String[] targets = split(s, '\n');

		StringBuffer current;
		String target;

		String space = " ";
		Font f = instance.textFont;
		Font plain = instance.textFont;
		int spaceWidth;

		int pb = 0, pi = 0;
		int currentWidth;
		int wordWidth;
		int j;
		int lineNumber=0;
		for(int i = 0; i < targets.length; i++) {
			// focusIndex records how many lines the first newline-separated paragraph produced,
			// which is the index of the first line of the second paragraph. It is narrowed to a
			// byte.
			if(i==1)instance.articleView.focusIndex = (byte)v.size();
			String[] params = splitWords(targets[i]);
			target = null;
			lineNumber++;
			current = new StringBuffer();

			// indent is the x offset at which the first line of each paragraph starts. Each paragraph
			// also gets a fresh lineNumber.
			currentWidth = indent;
			out:for(j = 0; j < params.length; j++) {
				target = params[j];
				if(!target.startsWith("</") && !target.startsWith("<b") && !target.startsWith("<i")) {
					wordWidth = f.stringWidth(target);
					spaceWidth = f.stringWidth(space);
					// The fit test always includes one space, even for the first word, so a word
					// fits only if its width plus a space is at most the line width.
					if(currentWidth + wordWidth + spaceWidth <= width) {
						if(j > 0 && currentWidth > 0) {
							current.append(space);
							currentWidth +=spaceWidth;
						}
						current.append(target);
						currentWidth+=wordWidth;
					} else {
						// A word that does not fit on an empty line is wider than the whole line,
						// so it is cut into pieces. The prefix grows five characters at a time
						// until prefix plus a space is too wide. Then up to five characters are
						// dropped from its end until it fits. Each such piece becomes its own
						// TextLine, and the rest of the word is handled again.
						if (currentWidth <= 0) {
							// the word alone is too wide: cut it into pieces
							int endIndex=0;
							for (;;) {
								String total=null; 
								if (target.length() > endIndex + 5){
									endIndex += 5;
									total=target.substring(0,endIndex);
								}else{
									total=target;
									endIndex = target.length();
								}
								if (f.stringWidth(total + space) > width){
									int cut = 1;
									for (; cut <= 5 && f.stringWidth(total) > width; cut++) {
										total=total.substring(0,endIndex-cut);
									}
									// Here l is one less than the length of the emitted piece, so
									// substring(l + 1) restarts right after it and drops no
									// character. For example, with endIndex 10 and two characters
									// trimmed, cut ends at 3 and the piece is 8 long. l is 7, and
									// the rest starts at index 8.
									int l = endIndex - cut;
									v.addElement(new TextLine(total, f,lineNumber++, f.stringWidth(total)));
									target = target.substring(l + 1);
									endIndex=0;
									int partWidth=f.stringWidth(target);
									// A rest narrower than the line becomes the start of the next
									// line, and the outer loop moves on to the next word. A wider
									// rest is cut again from its first character.
									if(partWidth < width) {
										current.append(target);
										currentWidth = partWidth;
										continue out;
									}
								}
							}

						}
						// Before the word is retried, the filled line is emitted and the row
						// number advances. The j-- below makes the same word run again at width 0,
						// which either places it or sends it to the cutting branch.
						if(current.length() > 0) {
							v.addElement(new TextLine(current.toString(),f, lineNumber,currentWidth));
							current.delete(0,current.length());
						}
						lineNumber++;
						params[j] = target;
						j--;
						currentWidth =0;
					}
				} else {
					// A tag that follows a plain word ends the current segment, so each TextLine
					// holds text in one font only. Segments of one visual row share a lineNumber.
					// The stored width leaves out the appended space.
					if(j>0 && params[j-1].length()>0 && params[j-1].charAt(0) != '<'){
						v.addElement(new TextLine(current.toString()+space, f, lineNumber,f.stringWidth(current.toString())));
						current.delete(0, current.length()); 
					}
					// Only tokens starting with "<b", "<i" or "</" reach here, so charAt(1) always
					// exists. <b> and <i> stack, so bold plus italic gives boldItalicFont.
					if (target.charAt(1) != '/'){
						if (target.charAt(1) == 'b'){
							pb++;
							if (f.equals(plain))
								f = instance.boldFont;
							else if (f.equals(instance.italicFont))
								f = instance.boldItalicFont;
						}else if (target.charAt(1) == 'i'){
							pi++;
							if (f.equals(plain))
								f = instance.italicFont;
							else if (f.equals(instance.boldFont))
								f = instance.boldItalicFont;
						}
					}else{
						if (target.charAt(2) == 'b'){
							--pb;
							// pb and pi count open tags. The font only drops a style once every
							// opening tag of that style has been closed, so nested
							// <b><b>..</b></b> stays bold until the outer close.
							if (pb <= 0){
								if (f.equals(instance.boldFont))
									f = plain;
								else if (f.equals(instance.boldItalicFont))
									f = instance.italicFont;
							}		    		
						}else if (target.charAt(2) == 'i'){
							--pi;
							if (pi <= 0){
								if (f.equals(instance.italicFont))
									f = plain;
								else if (f.equals(instance.boldItalicFont))
									f = instance.boldFont;
							}		    		
						}}

				}
			}

			// An empty paragraph gives the single token "" from splitWords. Matching it here keeps
			// blank lines between paragraphs as empty TextLines.
			if((current.length() > 0 && currentWidth >0) || "".equals(target)) {
				v.addElement(new TextLine(current.toString(),f, lineNumber,currentWidth));
			}
		}

		TextLine[] outTargets = null;
		// The result is null, not an empty array, when no line was produced. Callers must check
		// for it.
		if(v.size() > 0) {
			outTargets = new TextLine[v.size()];
			v.copyInto(outTargets);
		}
		return outTargets;
	}

	/**
	 * Wraps a String into lines dependent on the font.
	 * Lines are broken at space.
	 * @param width The width of a line
	 * @return The lines.
	 */
	public static String[] wrapText(String s, Font f,int width,int indent) {
		Vector v = new Vector();
		String[] targets = split(s, '\n');


		StringBuffer current;
		String target;

		String space = " ";

		int spaceWidth = f.stringWidth(space);
		int currentWidth;
		int wordWidth;
		int j;
		for(int i = 0; i < targets.length; i++) {

			String[] params = splitWords(targets[i]);
			current = new StringBuffer();

			currentWidth = indent;

			out:for(j = 0; j < params.length; j++) {
				target = params[j];

				wordWidth = f.stringWidth(target);
				if(currentWidth + wordWidth + spaceWidth <= width) {
					if(j > 0 && currentWidth > 0) {
						current.append(space);
						currentWidth +=spaceWidth;
					}
					current.append(target);
					currentWidth+=wordWidth;
				} else {
					// This cutting branch works the same way as in the TextLine wrapText above but
					// returns plain strings.
					if (currentWidth <= 0) {
						// the word alone is too wide: cut it into pieces
						int endIndex=0;
						for (;;) {
							String total=null; 
							if (target.length() > endIndex + 5){
								endIndex += 5;
								total=target.substring(0,endIndex);
							}else{
								total=target;
								endIndex = target.length();
							}
							if (f.stringWidth(total + space) > width){
								int cut = 1;
								for (; cut <= 5 && f.stringWidth(total) > width; cut++) {
									total=total.substring(0,endIndex-cut);
								}
								int l = endIndex - cut;
								v.addElement(total);
								target = target.substring(l + 1);
								endIndex=0;
								int partWidth=f.stringWidth(target);
								if(partWidth < width) {
									current.append(target);
									currentWidth = partWidth;
									continue out;
								}
							}
						}

					}
					// This always emits the current line, even when it is empty. So with indent > 0,
					// a first word that does not fit after the indent leaves an empty first line.
					v.addElement(current.toString());
					current.delete(0,current.length());
					params[j] = target;
					j--;
					currentWidth =0;
				}
			}

			// currentWidth is never negative for a non-negative indent, so every paragraph, including
			// an empty one, adds its last line.
			if(currentWidth >= 0) {
				v.addElement(current.toString());
			}
		}

		String[] outTargets = null;
		if(v.size() > 0) {
			outTargets = new String[v.size()];
			v.copyInto(outTargets);
		}
		return outTargets;
	}

	/**
	 * Breaks up a String into an array of tokens.
	 * All instances of the ch character are stripped out
	 * and used to break the text into lines/pieces.
	 * @param src The source String.
	 * @param ch The character used to break the source String.
	 * @return The pieces.
	 */
	public static String[] split(String src, char ch) {
		String[] res = null;
		Vector v = new Vector();

		int start = 0;
		int index;
		int count = 0;

		while((index = src.indexOf(ch, start)) > -1) {
			v.addElement(src.substring(start, index));
			start = index + 1;
			count++;
		}
		// Without any ch the source comes back as the only element. A trailing ch gives a trailing
		// empty piece, so "a\nb\n" gives "a", "b", "".
		if (count > 0) {
			v.addElement(src.substring(start));
			res = new String[v.size()];
			v.copyInto(res);
		}else {
			res = new String[1];
			res[0] = src;
		}
		return res;
	}

	public static String[] splitWords(String s) {
		// The word count equals the number of spaces in the trimmed text plus one. Consecutive
		// spaces therefore give empty strings in the result, for example "wordCount  b" gives "wordCount", "",
		// "b". An empty input gives one "".
		int wordCount = 1;
		String trimmed = s.trim();
		int end = 0;

		// Find the number of words in the data.
		while((end = trimmed.indexOf(" ",end + 1)) != -1) {
			wordCount++;
		}

		String[] words = new String[wordCount];
		int i=0;
		end=-1;
		// The trailing space lets every word, including the last, be cut off at the next space by
		// the loop below.
		trimmed = new StringBuffer().append(trimmed.trim()).append(' ').toString();

		// Split the data up into Strings.
		while(end != trimmed.length()-1) {
			words[i++] = trimmed.substring(end + 1,end = trimmed.indexOf(' ',end + 1));
		}
		return words;
	}

	/**
	 * Breaks up the source data into distinct pieces,
	 * given a string; and inserts the tokens into a list.
	 * @param data The source text.
	 * @param token The string to break the text on.
	 * @param keepToken Whether to keep the token in the string.
	 * @return The pieces.
	 */
	public static Vector split(String data, String token, boolean keepToken) {
		Vector v = new Vector();
		try {
			int start = 0;
			while(data.indexOf(token, start) != -1) {
				int end = data.indexOf(token, start);
				// With keepToken false the token is dropped, and every piece is trimmed. Text after
				// the last token is never added, so "a~ b~c" gives "a", "b". Stored lists must end
				// each entry with the token.
				v.addElement(data.substring(start, end + token.length() - ((keepToken) ? 0 : token.length())).trim());
				start = end + token.length();
			}
		}catch(Exception e) {e.printStackTrace();}
		return v;
	}



	/**
	 * The settings are "#"-separated in this fixed order, with a trailing "#", so values must not
	 * contain "#". Reading code depends on this order. getBytes() uses the platform default
	 * encoding.
	 */
	public byte[] toSettingsBytes(){
		StringBuffer sb = new StringBuffer();
		sb.append(instance.loginStatus);
		sb.append("#").append(instance.nickname);
		sb.append("#").append(instance.password);
		sb.append("#").append(instance.language);
		sb.append("#").append(instance.theme);
		sb.append("#").append(instance.maxArticles);
		sb.append("#").append(instance.accentColor);
		sb.append("#").append(instance.updateInterval);
		sb.append("#").append(instance.naText);
		sb.append("#").append(instance.lastSyncText);
		sb.append("#").append(instance.maxItems);
		sb.append("#").append(instance.fontSize);
		sb.append("#").append(instance.showImages);
		sb.append("#").append(instance.viewMode);
		sb.append("#").append(instance.wrapText);
		sb.append("#").append(instance.splitView);
		sb.append("#").append(instance.syncState);
		sb.append("#");
		return sb.toString().getBytes();
	}


	/** 
	 * Returns the default folder, loading it from the record store on first use.
	 * @return	The default folder instance
	 */
	public com.galsavel.rssreader.bo.Folder getDefaultFolder() {
		if (defaultFolder == null) {
			// The stored data comes from the type-1 store and is kept in defaultTreeData, so
			// later reloads after defaultFolder is cleared skip the record store.
			// resetDefaultTreeData() forces a fresh read.
			if (defaultTreeData == null){
				defaultTreeData = store.readStoreData((byte) 1);
			}
			defaultFolder = instance.feedTree.loadTree(defaultTreeData, 'D');
		}
		return defaultFolder;
	} // end of getDefaultFolder()

	public void resetDefaultTreeData() {
		defaultTreeData = null;
	}


	/**
	 * Returns the user's folder containing the feeds. If the folder is not
	 * stored in memory, it checks the rms.  If it is still not found it will create an empty folder.
	 * @return  The root folder
	 */
	public com.galsavel.rssreader.bo.Folder getRootFolder(){
		if (rootFolder == null){
			if (rootTreeData == null){
				rootTreeData = store.readStoreData((byte) 2);
			}
			// With no stored user tree, an empty "root" folder is created in memory only and is
			// not written here.
			rootFolder = rootTreeData!=null?instance.feedTree.loadTree(rootTreeData,'U'):new com.galsavel.rssreader.bo.Folder("root","root");
		}// end if
		// mode is set to 1 on every call, including when the folder was already cached.
		rootFolder.mode=1;
		return rootFolder;
	}

	/** The stored data the root folder is loaded from.*/
	public String rootTreeData; 



	/**
	 * Returns the feeds as a list of name@lastItemId entries, each ended by "~".
	 * @param obj null for all enabled feeds, a feed name, or a folder
	 * @return  The list of feeds
	 */
	public String getLastId(Object obj){
		StringBuffer sb = new StringBuffer();
		if (obj == null){
			// Hashtable order is not defined, so the order of entries can differ between calls.
			// Each entry is name@lastItemId followed by "~".
			Enumeration e = feeds.elements();
			for(Feed f; e.hasMoreElements();){
				f = (Feed)e.nextElement();
				if (f.enabled){
					sb.append(f.name);
					sb.append("@");
					sb.append(f.lastItemId);
					sb.append("~");
				}
			}
		}else if (obj instanceof String){
			// A name missing from feeds makes f null here.
			Feed f = (Feed)feeds.get(obj);
			sb.append(f.name);
			sb.append("@");
			sb.append(f.lastItemId);
			sb.append("~");
		}else if (obj instanceof com.galsavel.rssreader.bo.Folder){
			Vector v = new Vector();
			((com.galsavel.rssreader.bo.Folder)obj).collectFeeds(v);
			Enumeration e = v.elements();
			Feed f;
			while (e.hasMoreElements()){
				f = (Feed)e.nextElement();
				// Folder feeds are listed whatever their enabled flag is, but the favorites feed is
				// left out. Any other argument type gives "".
				if (!f.name.equals(instance.favoritesFeedName)){
					sb.append(f.name);
					sb.append("@");
					sb.append(f.lastItemId);
					sb.append("~");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Requests garbage collection.
	 */
	public void collectGarbage(){
		Runtime.getRuntime().gc();
	}



	/**
	 * Returns the help text from the record store, or the default help label.
	 * @return String
	 */
	public String getHelpText(){
		String s = store.readStoreData((byte) 7);
		if (s==null)
			s = instance.helpLabel;
		return s;
	}


	public String getAboutText(){
		String s = store.readStoreData((byte) 8);
		if (s==null)
			return instance.aboutLabel;
		// The stored about text must contain "sss#". It is replaced by naText, and without it
		// substring(0, -1) throws.
		int indx = s.indexOf("sss#");
		StringBuffer sb = new StringBuffer();
		sb.append(s.substring(0,indx)).append(instance.naText).append(s.substring(indx+4, s.length()));
		return sb.toString();
	}

	/**
	 * The fill is inset by 1 and shortened by 6. The border lines stop short of the corners, and
	 * the last 5 px on the right and bottom are left for the edge images. For x 0 and w 100, the
	 * fill covers 1..94, the right border is at 95 and the edge column starts at 96.
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h, int bgColor, boolean drawEdges){
		g.setColor(bgColor);//fill
		g.fillRect(x+1,y+1,w-6,h-6);
		g.setColor(instance.frameColor);//frame
		g.drawLine(x, y+1, x, y+h-6);
		g.drawLine(x+1, y, x+w-6, y);
		g.drawLine(x+1, y+h-5, x+w-6, y+h-5);
		g.drawLine(x+w-5, y+1, x+w-5, y+h-6);
		if (drawEdges){
			// The 1 px wide edge images are drawn once per pixel along the bottom and right, then
			// the three corner images on top.
			for (int i=x+5;i<x+w-5;i++){
				g.drawImage(instance.getH1Image(),i, y+h-4, Graphics.TOP|Graphics.LEFT);
			}
			for (int i=y+5;i<y+h-5;i++){
				g.drawImage(instance.getV1Image(),x+w-4, i, Graphics.TOP|Graphics.LEFT);
			}
			g.drawImage(instance.getLbImage(),x+1, y+h, Graphics.BOTTOM|Graphics.LEFT);
			g.drawImage(instance.getRtImage(),x+w, y+1, Graphics.TOP|Graphics.RIGHT);
			g.drawImage(instance.getRbImage(),x+w, y+h, Graphics.BOTTOM|Graphics.RIGHT);
		}
	}


	/**
	 * This clears the cached count and the shared buffers whose size depends on maxArticles, so
	 * they are rebuilt at the new size.
	 */
	public void setMaxArticles(String s){
		maxArticles=s;
		maxArticlesCache=-1;
		flagBuffer = null;
		scratchBuffer=null;
	}


	/**
	 * The favorites feed uses maxItems and every other feed uses maxArticles. Each call
	 * returns a new zero-filled array.
	 */
	public byte[] buildFeedStateBytes(Feed feed){
		boolean isFavorites = feed.name.equals(instance.favoritesFeedName);
		return new byte[Integer.parseInt((isFavorites)?maxItems:maxArticles)];
	}

	private byte[] flagBuffer = null;

	/**
	 * The same array is returned to every caller until setMaxArticles. It starts with every slot
	 * set to 1, so a change by one caller is seen by all.
	 */
	public byte[] getFlagBuffer(){
		if (flagBuffer==null){
			flagBuffer = new byte[Integer.parseInt(maxArticles)];
			for(int i=flagBuffer.length-1; i>=0; i--){
				flagBuffer[i]=1;
			}
		}
		return flagBuffer;
	}


	private byte[] scratchBuffer=null;


	/** The title of the application, shown in the about text and alerts. */
	public String appTitle = "RSS Reader";


	/** The SKIN header of the last downloaded theme, saved beside its data. */
	public String skin;

	/** The device access code sent by the initialization request (ac); built there from the platform or a device id. */
	public String accessCode;

	/** Tag put between "M" and the platform name in the access code. */
	public String deviceTag = "";

	/** The guest (demo) user's status: sent as st with the guest's requests, taken from the ST header while "0". */
	public String demoStatus = "0";

	/** Label of the version line in the about box (RSSReader.showAbout).*/
	public String versionLabel = "Version";

	/** Label of the copyright line in the about box (RSSReader.showAbout).*/
	public String copyrightLabel = "Copyright";

	/** Build date shown in the about box; the build sets none, so it stays empty.*/
	public String buildDate = "";


	/** Label of the article menu entry (32) that opens the article's link in the phone's browser. */
	public String openLinkLabel = "Open Link";

}
