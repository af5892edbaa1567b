package com.galsavel.rssreader.http;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Feed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class ResponseHandler implements Runnable {
	HttpRequestThread request = null;
	private AppState app;
	
	private boolean stopped=false;
	private Vector queue=new Vector();
	public boolean running = false;
	
	public ResponseHandler() {
		app = AppState.getInstance();
	}
	
	public void process(byte[] response,byte reqType) throws Exception {
		
	    String resp=null;
	    // skin downloads (5) and full items (9) stay binary
	    if (5 != reqType && 9 != reqType) {
	        	// Every other reply is decoded with the device encoding and its byte array
	        	// released, so resp is null only for types 5 and 9.
	        	resp= new String(response,System.getProperty("microedition.encoding"));
	        	response=null;
				app.collectGarbage();
		}
		
		switch(reqType) {
		// Handle Initialization Response
		case -1: {
			app.screens.setProgress(50);
			// A leading "Y" marks success, and the rest splits on "###" into popular tree, user
			// tree, help text and about text. On failure the last item of the current Form is
			// removed before the alert is shown over it.
			if (!resp.startsWith("Y")) {
				Alert alert = new Alert(app.appTitle, app.invalidUserMsg + "."  , null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER); 

				Form frm=(Form) app.display.getCurrent();
				frm.delete(frm.size()-1);
		        app.display.setCurrent(alert,frm);
			} else {

				Vector respVec = app.split(resp.substring(1), "###", false);


				app.defaultTreeData= (String)respVec.elementAt(0);
				String userTree = (String)respVec.elementAt(1);
				// "-" means no new user tree, so the stored one is kept.
				if(userTree!=null && !userTree.equals("-"))
				{
					app.rootTreeData= userTree;
					app.store.saveValue(app.rootTreeData,(byte)2);
					app.screens.setProgress(65);
				}

				String helpText = (String)respVec.elementAt(2);
				if(helpText!=null) {
					app.store.saveValue(helpText,(byte)7);
					app.screens.setProgress(75);
				}
				
				String aboutText = (String)respVec.elementAt(3);
				if(aboutText!=null) {
					//handle place holders
					int pos = aboutText.indexOf("vvv#");
					StringBuffer sb = new StringBuffer();
					// The "vvv#" marker must be present, and pos + 4 skips its four characters.
					// With version 1.2, "v vvv#" becomes "v 1.2".
					sb.append(aboutText.substring(0, pos));
					sb.append(app.midlet.getAppProperty("MIDlet-Version"));
					sb.append(aboutText.substring(pos + 4,aboutText.length()));
					aboutText = sb.toString();
					//handle copy right
					sb.delete(0, sb.length());
					pos = aboutText.indexOf("ccc#");
					if(pos!=-1) {
						sb.append(aboutText.substring(0,pos));
						sb.append("\u00A9");
						sb.append(aboutText.substring(pos + 4,aboutText.length()));
					} else {
						sb.append(aboutText);
					}
					app.store.saveValue(sb.toString(), (byte)8);
				}
				app.screens.setProgress(85);
				app.loginStatus = "Y";
				app.store.saveSettings();

				app.store.saveValue(app.defaultTreeData,(byte)1);
				app.screens.setProgress(99);
				app.canvas.setTransition(false, true);
				app.rootFolder=null;
				app.midlet.showMainScreen(false,false);
			}
		}
		break;

			case 4: {
				app.screens.setProgress(50);
				Vector vc = app.split(resp, "~", false);
				app.screens.setProgress(75);
				app.store.saveList("skin", vc);
				app.screens.setProgress(99);
				app.screens.showResult(app.listUpdatedMsg, reqType);
				break;
			}
		//Handle language list
		case 6: {

			app.screens.setProgress(50);
			Vector respVec = app.split(resp,"~",false);
			app.screens.setProgress(60);
			app.store.saveList("language", respVec);
			app.screens.setProgress(99);
			app.screens.showResult(app.listUpdatedMsg, reqType);
			}
			break;
		//Handle Skin Reponse
		case 5: {

			app.screens.setProgress(50);
			Vector vc = new Vector();
			// A skin is saved as a pair of info and raw bytes, and requestSkin treats a stored
			// skin of length 2 as already downloaded.
			vc.addElement(app.skin);
			vc.addElement(response);
			app.store.saveSkin(app.requestedId, vc);
			app.screens.setProgress(75);
			app.theme = app.requestedId;
			app.store.saveSettings();
			//load skin
			app.setTheme(app.theme);
			app.screens.setProgress(99);
			app.screens.showResult(app.listUpdatedMsg, reqType);
			break;
		}
		//Handle Language Response
		case 7:
		{
			app.screens.setProgress(50);
			// The last character is dropped before splitting on "#$#" into text, help and about.
			// Help loses its last character too, and the three parts are stored under requestedId,
			// requestedId + "_Help" and requestedId + "_About".
			String st = resp.substring(0, resp.length()-1 );
			Vector lvec = app.split(st, "#$#", false);
			Vector vc = new Vector();
			vc.addElement(lvec.elementAt(0));
			app.store.saveList(app.requestedId, vc);
			
			vc.removeAllElements();
			 st = (String)lvec.elementAt(1);
			vc.addElement(st.substring(0, st.length()-1));
			app.store.saveList(app.requestedId+"_Help", vc);
			
			vc.removeAllElements();

			 st = (String)lvec.elementAt(2);
//			handle place holders
			int pos = st.indexOf("vvv#");
			StringBuffer sb = new StringBuffer();
			sb.append(st.substring(0, pos));
			sb.append(app.midlet.getAppProperty("MIDlet-Version"));
			sb.append(st.substring(pos + 4, st.length()));
			vc.addElement(sb.toString());
			app.store.saveList(app.requestedId+"_About", vc);
			app.language =app.requestedId;
			app.screens.setProgress(80);
			app.store.saveSettings();
			//load the language
			app.setLanguage(app.language);
			app.screens.setProgress(99);
			app.screens.showResult(app.listUpdatedMsg, reqType);
		}
		break;

		//Set email item response
		case 8: {
			if (resp.toUpperCase().startsWith("Y")) {
				app.canvas.ready = true;
				app.canvas.setTransition(false, true);
				app.canvas.showAlert(app.emailSentMsg, false, AlertType.INFO, true);
			}
			else {
				app.canvas.ready = true;
				app.canvas.setTransition(false, true);
				app.canvas.showAlert(app.processingErrorMsg, false, AlertType.INFO, true);
			}
			
			app.canvas.setProgress(100, false);
			app.canvas.setTransition(false, true);
			break;
		  }
		//Item image response
		case 9:
			//end the progress bar
			app.canvas.setProgress(100, false);
			app.canvas.setTransition(false, true);
			// Only a request still active shows an image, and a reply of 500 bytes or fewer
			// counts as a failure and is thrown with processingErrorMsg.
			if(request.active) {
				if(response!=null && response.length>500)
				{
					app.articleView.setImage(Image.createImage(response, 0, response.length));
				}
				else throw new Exception(app.processingErrorMsg);
			}
			break;
			
		case 10: {
			app.articleView.setText(resp);
			app.canvas.setProgress(100, false);
        	app.canvas.setTransition(false, true);
			}
			// falls through to the reply check below
		case 11:
			// a positive reply clears the request's dirty flag
			if (resp.toUpperCase().startsWith("Y")) {
				request.cacheDirty=false;
			}
			break;
		default:
			break;
		}
		// Types 9, 10 and 11 read request, so it must be set before this call; it is cleared after
		// every type.
		request=null;
	}
	
	/**
	 * The reply is split on "^^" into channel id, item count, then item records of five "~~"
	 * fields each. A missing count is read as 0 and nothing is stored.
	 */
	public void cacheItems(String resp) throws Exception
	{
		Vector returnVec=app.split(resp,"^^",false);
		String chId= (String)returnVec.elementAt(0);
		String numItems=(String)returnVec.elementAt(1);

		if(Integer.parseInt(numItems!=null ? numItems : "0") > 0) {
			Feed fd=(Feed)app.feeds.get(chId);
			Vector vec=new Vector();
			if(fd!=null) {
				ByteArrayOutputStream bos=new ByteArrayOutputStream();	
				DataOutputStream os=new DataOutputStream(bos);
				Vector optVec=null;
				String s;
				// Records are walked from the last down to index 2, and each is nulled once read.
				// Each record becomes its own byte array, and a record that does not split into
				// exactly five fields adds an empty array.
				for(int i=returnVec.size() - 1;i>1;i--) {
					s=(String)returnVec.elementAt(i);
					returnVec.setElementAt(null, i);
					optVec=app.split(s,"~~",false);
					if(optVec.size()==5) {
						os.writeUTF(chId);
						os.writeUTF((String)optVec.elementAt(0));
						os.writeUTF((String)optVec.elementAt(1));
						os.writeUTF((String)optVec.elementAt(2));
						//Set summary
						os.writeUTF((String)optVec.elementAt(3));
						if("Y".equals(optVec.elementAt(4))) {
							os.writeBoolean(true);
						} else {
							os.writeBoolean(false);
						}
					}						
					os.flush();
					vec.addElement(bos.toByteArray());
					bos.reset();
				}		
				bos.close();
				os.close();
				if(vec.size() > 0) {
				    // lastId comes from the record handled last, which is the first in the reply,
				    // at index 2.
				    if(optVec!=null)
						fd.lastItemId=Long.parseLong((String)optVec.elementAt(0));
					// store the items
					app.store.appendItems(vec,fd.name);
				}
			}
		}
	}

	
	public void run() {
		while(!stopped) {
			String nextElement=null;
			synchronized(queue) {
				if(queue.size() > 0) {
					nextElement=(String)queue.elementAt(0);
					queue.removeElementAt(0);
				} else {
					try {
						// The thread waits only while the queue is empty, and after waking it
						// loops back to check again.
						queue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			if(nextElement!=null) {
				// an empty element ends the queue
				if(nextElement.equals("")) {
					app.canvas.setProgress(100, app.canvas.repaintProgress);
					running = false;
					stopped=true;
				} else {
					
					// Exceptions from one entry are swallowed so the loop keeps handling the
					// queue.
					try {
						cacheItems(nextElement);
					} catch (Exception e) {
					}
				}
			}
		}
		app.canvas.setTransition(false, true);
		request=null;
		
	}
	
	public void start() {
		// stopped is reset first so that processArticles accepts elements for the new thread.
		stopped=false;
		Thread t=new Thread(this);
		t.setPriority(Thread.MAX_PRIORITY);
		
		queue.removeAllElements();
		t.start();
		running = true;
	}
	
	public void processArticles(String elmt) {
		synchronized(queue) {
			// Once stopped, elements are dropped.
			if(!stopped){
				queue.addElement(elmt);
				queue.notify();
			}
		}
	}
	
	
}
