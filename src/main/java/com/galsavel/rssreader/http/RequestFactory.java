/*
 * Builds the query strings for the reader's server calls and starts one HttpRequestThread per
 * call. Each method appends name=value pairs, each beginning with an ampersand, to a StringBuffer,
 * stores the result in extraParams, sets options such as gzipEnabled, and only then calls start,
 * so the thread runs with its parameters already in place. Most methods return the started thread.
 * requestSkin and requestLanguage apply an already stored skin or language locally and return null
 * instead of contacting the server.
 */
package com.galsavel.rssreader.http;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Setting;

/**
 * Each request puts its type in jc and starts an HttpRequestThread with the same number, and
 * ResponseHandler.process switches on that number. Initialization uses -1 and sends no jc.
 */
public class RequestFactory {
	/**
	 * Holds the thread started by the most recent call; every request method overwrites it, so it
	 * refers only to the latest request.
	 */
	private HttpRequestThread currentRequest;
    AppState app;

    public RequestFactory() {
        // Caches the shared AppState singleton, whose canvas, screens and store most request
        // methods update.
        app = AppState.getInstance();
    }

	public void requestStats() {
		StringBuffer sb = new StringBuffer();
		sb.append("&jc=");
		sb.append(11);

		currentRequest = new HttpRequestThread((byte) 11);
		// cacheDirty starts false here; ResponseHandler's type 11 branch also sets it false when
		// the reply begins with Y.
		currentRequest.cacheDirty = false;
		currentRequest.extraParams = sb.toString();
		currentRequest.start();
	}	
			
	public HttpRequestThread requestItemDetails(Setting item)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("&jc=");
		sb.append(10);
		sb.append("&itemid=");
		// The item's link is sent as its itemid.
		sb.append(item.link);
		currentRequest=new HttpRequestThread((byte) 10);
		currentRequest.gzipEnabled=true;
		currentRequest.extraParams=sb.toString();
        // The canvas is marked not ready with animState 5 before start, so the waiting state is
        // set before the thread can deliver a response.
        app.canvas.ready = false;
        app.canvas.animState = 5;
		currentRequest.start();
		return currentRequest;	
	}

	//Use this to get the image for a single item
	public HttpRequestThread requestItemImage(Setting item){
		StringBuffer sb = new StringBuffer();
		sb.append("&jc=");
		sb.append(9);
		sb.append("&chid=");
		// The parent channel's name goes out as chid; ResponseHandler treats a type 9 reply of 500
		// bytes or fewer from an active request as an error.
		sb.append(item.parent.name);
		sb.append("&itemid=");
		sb.append(item.link);
		sb.append("&platform=");
		sb.append(app.getPlatform());
		currentRequest = new HttpRequestThread((byte) 9);
		currentRequest.extraParams = sb.toString();
        app.canvas.ready = false;
        app.canvas.animState = 5;
		currentRequest.start();
		return currentRequest;
	}

	public HttpRequestThread requestSkinList() {
		// Progress starts at 10; ResponseHandler's type 4 branch moves it to 50, 75 and 99 as it
		// splits the tilde-separated list and saves it under skin.
		app.screens.setProgress(10);
		StringBuffer sb = new StringBuffer();
		sb.append("&jc=");
		sb.append(4);
		sb.append("&model=");
		sb.append(app.getPlatform());
		currentRequest = new HttpRequestThread((byte) 4);
		currentRequest.gzipEnabled = true;
		currentRequest.extraParams = sb.toString();
		currentRequest.start();
		return currentRequest;
	}
	
	public HttpRequestThread requestSkin(String id) {
		app.screens.setProgress(10);
		Object[] skin = app.store.loadSkin(id);

		// A stored skin counts as usable only when loadSkin returns exactly two elements, matching
		// the two-element Vector ResponseHandler saves for type 5. Standard needs no download.
		// Either way the theme is saved and applied, and null is returned because no thread
		// starts.
		if("Standard".equals(id) || (skin!=null && skin.length==2)) {
			app.theme = id;
			//Update the changes
			app.store.saveSettings();
			app.setTheme(app.theme);
			app.screens.showResult("",5);
			return null;
		} else {
			// requestedId carries the id to ResponseHandler, which saves the downloaded skin under
			// it and makes it the theme.
			app.requestedId = id;
			StringBuffer sb = new StringBuffer();
			sb.append("&jc=");
			sb.append(5);
			sb.append("&sid=");
			sb.append(id);
			sb.append("&model=");
			sb.append(app.getPlatform());
			currentRequest = new HttpRequestThread((byte) 5);
			currentRequest.gzipEnabled = true;
			currentRequest.extraParams = sb.toString();
			currentRequest.start();
		}
		return currentRequest;
	}

	public HttpRequestThread requestLanguageList() {
		app.screens.setProgress( 10);
		StringBuffer sb = new StringBuffer();
		
		sb.append("&jc=");
		sb.append(6);
		currentRequest = new HttpRequestThread((byte) 6);
		currentRequest.gzipEnabled = true;
		currentRequest.extraParams = sb.toString();
		currentRequest.start();
		return currentRequest;
	}

	public HttpRequestThread requestLanguage(String id) {
		app.screens.setProgress(10);
		String[] lang = app.store.readStrings(id);
		// A stored language counts as present when readStrings returns exactly one string, and
		// English needs no download. This path shows result code 7, the same code a completed
		// download shows.
		if("English".equals(id) || (lang!=null && lang.length==1)) {
			app.language = id;
			//Update the default language
			app.store.saveSettings();
			app.screens.setProgress(25);
			app.setLanguage(app.language);
			app.screens.setProgress(99);
			app.screens.showResult("",7);
			return null;
		} else {
			// ResponseHandler's type 7 branch stores the main strings, the _Help list and the
			// _About list under requestedId.
			app.requestedId = id;
			//Download languages from the server
			StringBuffer sb = new StringBuffer();
			sb.append("&jc=");
			sb.append(7);
			sb.append("&lid=");
			sb.append(id);
			currentRequest = new HttpRequestThread((byte) 7);
			currentRequest.gzipEnabled = true;
			currentRequest.extraParams = sb.toString();
			currentRequest.start();
			return currentRequest;
		}
	}
	
	public HttpRequestThread login() {
		String gid=null;
		String bdaddress=null;
		String plf = System.getProperty("microedition.platform");
		if(plf!=null) {
			app.accessCode=new StringBuffer().append("M").append(app.deviceTag).append(plf).toString();
		}
		
		String sonydid = System.getProperty("com.sonyericsson.IMEI");
		String nokid = System.getProperty("com.nokia.imei");
		String siemid = System.getProperty("com.siemens.imei");
		String lgid = System.getProperty("phone.imei");
		
		// The four properties are tried in a fixed order and the first non-null one wins; if only
		// the last is set, gid takes its value.
		if(sonydid!=null || nokid!=null || siemid!=null || lgid!=null){
			gid=sonydid;
			if(gid==null) gid=nokid;
			if(gid==null) gid=siemid;
			if(gid==null) gid=lgid;
		}
		if(gid!=null) {
			app.accessCode=new StringBuffer().append("I").append(gid).toString();
		}
		// Each optional property is appended only when present, so any subset of these parameters
		// may be sent.
		StringBuffer sb = new StringBuffer();
		if(plf!=null){
			sb.append("&platform=");
			sb.append(plf);
		}
		
		String locale= System.getProperty("microedition.locale");
		if(locale!=null)
		{
			sb.append("&locale=");
			sb.append(locale);
		}

		String profile=app.getProfiles();
		if(profile!=null) {
			sb.append("&profiles=");
			sb.append(profile);
		}
		String encoding= System.getProperty("microedition.encoding");
		if(encoding!=null)
		{
			sb.append("&encoding=");
			sb.append(encoding);
		}

		String config=System.getProperty("microedition.configuration");
		if(config!=null)
		{
			sb.append("&configuration=");
			sb.append(config);
		}
		
		//device address
		if(bdaddress!=null) {
			sb.append("&bluetoothAdd=");
			sb.append(bdaddress);
		}
		if(gid!=null) {
			sb.append("&IMEI=");
			sb.append(gid);
		}
		
		// ac is always the last parameter. If accessCode was never set, StringBuffer appends the
		// text null.
		sb.append("&ac=");
		app.screens.setProgress(10);
		sb.append(app.accessCode);
		// ResponseHandler handles -1 by requiring a Y prefix and splitting the rest on ###.
		currentRequest=new HttpRequestThread((byte) -1);
		currentRequest.gzipEnabled=true;
        app.canvas.ready = false;
        app.canvas.animState = 5;
		currentRequest.extraParams=sb.toString();
		currentRequest.start();
		return currentRequest;
	}
	
	public HttpRequestThread requestEmailItem(String email, String channelId, String itemid) {
		StringBuffer sb = new StringBuffer();
		sb.append("&jc=");
		sb.append(8);
			sb.append("&chid=");
			sb.append(channelId);
		sb.append("&itemid=");
		sb.append(itemid);
		sb.append("&email=");
		sb.append(email);
		currentRequest = new HttpRequestThread((byte) 8);
		// ResponseHandler's type 8 branch shows the sent or the error alert, depending on whether
		// the reply starts with Y in either case.
		currentRequest.gzipEnabled = false;
		currentRequest.extraParams = sb.toString();
        app.canvas.ready = false;
        app.canvas.animState = 5;
		currentRequest.start();
		return currentRequest;
	}

	public HttpRequestThread requestNode(int type, String channelId, String catId) {
		StringBuffer sb = new StringBuffer();
		String lastIds = null;

		sb.append("&jc=");
		// Type 0 selects one channel (jc=2, ch, lastid from that channel); any other value selects
		// a category (jc=1, cc, lastid from the folder that catId maps to).
		if (type == 0) {
			sb.append(2);
			sb.append("&ch=");
			sb.append(channelId);

			lastIds = app.getLastId(channelId);
		} else {
			sb.append(1);
			sb.append("&cc=");
			sb.append(catId);

			lastIds = app.getLastId(app.folders.get(catId));
		}
		sb.append("&max=");
		sb.append(app.maxItems);

		// getLastId must return a non-null string; an empty one leaves out lastid.
		if (!lastIds.equals("")) {
			sb.append("&lastid=");
			sb.append(lastIds);
		}
		// Sync ids are numbered from 1: two ids a and b add &sync=2&S1=a&S2=b.
		String[] syncIds = app.store.getSyncIds();
		if(syncIds.length>0) {
			sb.append("&sync=");
			sb.append(syncIds.length);
			for(int i=0;i<syncIds.length;i++) {
				sb.append("&S");
				sb.append(i+1);
				sb.append("=");
				sb.append(syncIds[i]);
			}
		}
		
		// The thread type is 2 whichever jc was chosen above.
		currentRequest = new HttpRequestThread((byte) 2);
		currentRequest.gzipEnabled = true;
		currentRequest.extraParams = sb.toString();
		app.canvas.ready = false;
		app.canvas.animState = 5;
		currentRequest.start();
		return currentRequest;
	}
	
	public HttpRequestThread startRefresh() {
		String[] syncIds = app.store.getSyncIds();
		StringBuffer sb = new StringBuffer();

		sb.append("&jc=");
		// jc=0 refreshes everything, and getLastId is given null rather than a channel or folder.
		sb.append(0);

		sb.append("&max=");
		sb.append(app.maxItems);

		if(syncIds.length>0) {
			sb.append("&sync=");
			sb.append(syncIds.length);
			for(int i=0;i<syncIds.length;i++) {
				sb.append("&S");
				sb.append(i+1);
				sb.append("=");
				sb.append(syncIds[i]);
			}
		}

		// Here lastid follows the sync list, while requestNode sends it before.
		String lastIds = app.getLastId(null);
		if (!lastIds.equals("")) {
			sb.append("&lastid=");
			sb.append(lastIds);
		}
		
		currentRequest = new HttpRequestThread((byte) 0);
		currentRequest.gzipEnabled = true;
		currentRequest.extraParams = sb.toString();
		app.canvas.ready = false;
		app.canvas.animState = 5;
		currentRequest.start();
		return currentRequest;
	}

}
