/*
 * Runs one HTTP POST to the server on its own thread and applies the reply to the shared AppState
 * instance. run calls execute, which builds form parameters, sets headers, writes the body and
 * then reads a series of custom response headers. Those headers can end the request with an error,
 * update session, login and label fields, or give the byte lengths of body sections. For request
 * types 0 and 2 the body is read in sections: renames, subscription commands and per-feed article
 * blocks, which applyRenames, applyCommands and the reader apply. Every other type passes the
 * whole body to reader.process or fails. The active flag is shared with a 90-second timer task and
 * is checked between steps, and failures reach the user through showError.
 */
package com.galsavel.rssreader.http;

import com.galsavel.rssreader.AppState;
import com.galsavel.rssreader.bo.Folder;
import com.galsavel.rssreader.bo.Feed;
import com.galsavel.rssreader.bo.Node;
import com.galsavel.rssreader.ui.ArticleView;
import com.galsavel.rssreader.ui.FeedTreeView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance serves a single request of the type given to the constructor. responseCode,
 * active, needsSave and the progress counters are per-instance state that the timer task and the
 * read loops share.
 */
public class HttpRequestThread extends Thread {
   /**
    * execute sets this to -9999 before connecting and to 12345 in its finally block; the timeout
    * task acts only while the value is still -9999, that is, before getResponseCode has returned.
    */
   public int responseCode;
   /**
    * Appended verbatim after all other parameters, so a non-null value must begin with "&" to form
    * a separate field.
    */
   public String extraParams = null;
   /**
    * Built on the first call to buildParams from syncState, password and accessCode, then reused
    * by every later request from any instance; later changes to those fields are not sent while
    * this holds a value.
    */
   public static String baseParams = null;
   private AppState app;
   /**
    * Selects both the header handling and the body handling in execute. Types 0 and 2 take the
    * sectioned update path; the types listed in the switch go to the reader; any other type ends
    * in invalidRequestMsg.
    */
   private byte RequestType;
   int retries = 0;
   /**
    * When true, the request asks for gzip, adds gzp=Y to the body, and wraps the response stream
    * for decompression if the reported length exceeds 20 bytes.
    */
   public boolean gzipEnabled;
   public Timer timeoutTimer;
   /**
    * Set by applyCommands after every command in a batch has been applied; the update path then
    * refreshes the feed tree.
    */
   public boolean cacheDirty = false;
   /**
    * Cleared by the timeout task. Once false, execute returns at its next checkpoint, both read
    * loops stop, and run suppresses its own error alert.
    */
   public boolean active = true;
   /**
    * Set whenever renames, commands or article blocks change feed data; execute's finally block
    * saves the user tree for types 0 and 2 and then clears it.
    */
   boolean needsSave = false;

   private HttpConnection conn = null; // the HttpConnection
   private OutputStream os = null; // stream for sending data
   private InputStream is = null; // stream for receiving data
   /**
    * Filled from the SHM header. run shows the message after execute finishes, and its presence
    * also suppresses the "no updates" alert.
    */
   private boolean hasMessage = false;
   private String message = null;
   /**
    * execute sets bytesPerStep and percentPerStep before calling readText. totalBytesRead
    * accumulates over every readText call, which lets execute compare it with the whole update
    * length. readText and readBytes share lastStep.
    */
   int bytesPerStep = 0, maxSteps = 0, totalBytesRead = 0, percentPerStep = 0, lastStep = 0;

   public HttpRequestThread(byte type) {
      this.RequestType = type;

      this.app = AppState.getInstance();
   }

   /**
    * Builds the form-encoded body in this order: the cached u, p and key fields, then jsessionid
    * if a session exists, ver if the MIDlet-Version property is set, st only for the initial sync
    * state, and finally extraParams. With a session and a version the result reads
    * u=..&p=..&key=..&jsessionid=..&ver=..
    */
   private String buildParams() {
      String tempReturn;
      StringBuffer p = new StringBuffer();

      if (baseParams == null) {
         p.append("u=");
         p.append(this.app.syncState);
         p.append("&p=");
         p.append(this.app.password);
         p.append("&key=");
         p.append(this.app.accessCode);
         baseParams = p.toString();
         // The buffer is emptied after caching so that the append below adds the cached prefix
         // exactly once.
         int blen = baseParams.length();
         p.delete(0, blen);
      }

      p.append(baseParams);

      if (this.app.sessionId != null) {
         p.append("&jsessionid=");
         p.append(this.app.sessionId);
      }

      tempReturn = this.app.midlet.getAppProperty("MIDlet-Version");

      if (tempReturn != null) {
         p.append("&ver=");
         p.append(tempReturn);
      }

      if (this.app.syncState.equals(this.app.initialSyncState())) {
         p.append("&st=");
         p.append(this.app.demoStatus);
      }

      if (this.extraParams != null) {
         p.append(this.extraParams);
      }

      return p.toString();
   }

   /**
    * Reads up to count bytes one at a time and stops early at end of stream or when active is
    * cleared. Callers find a short block by comparing the result's length with count. Each byte
    * read raises totalBytesRead, and progress moves only when totalBytesRead / bytesPerStep passes
    * lastStep. For example, with updateLength 8000 there are 4 steps of 2000 bytes at 24 percent
    * each, so 4000 bytes read gives step 2 and shows 48.
    */
   private String readText(int count) throws IOException {
      int c = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      for (int i = 0; i < count && this.active && c != -1; i++) {
         c = is.read();

         if (c != -1) {
            totalBytesRead++;
            baos.write(c);
         }

         // bytesPerStep is the divisor here, so execute must set it to a positive value before
         // this method runs.
         int step = totalBytesRead / bytesPerStep;

         if (lastStep < step) {
            lastStep = step;
            this.app.canvas.setProgress((lastStep * percentPerStep), this.app.canvas.repaintProgress);
         }
      }

      return baos.toString();
   }

   /**
    * Reads until end of stream or until active is cleared; count does not limit the amount read.
    * count only turns progress on when it exceeds 100 and sets the step size to count / 4. For
    * count 1000 that is 250 bytes per step, so 500 bytes read shows 50 percent.
    */
   private byte[] readBytes(int count) throws IOException {
      int bytesRead = 0;
      byte[] tempReturn;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      boolean update = false;
      // The first byte is read before the loop so the loop test sees end of stream before anything
      // is written; an empty body returns an empty array.
      int c = this.is.read();

      if (count > 100) {
         this.app.canvas.progressShown = true;
         this.app.canvas.animState = 4;
         bytesPerStep = count / 4;
         update = true;
      }

      int step = 0;

      while ((c != -1) && (this.active == true)) {
         ++bytesRead;
         baos.write(c);
         c = this.is.read();

         if (update) {
            step = bytesRead / bytesPerStep;

            if (lastStep < step) {
               lastStep = step;
               this.app.canvas.setProgress((lastStep * 25), this.app.canvas.repaintProgress);
            }
         }
      }

      tempReturn = baos.toByteArray();

      baos.close();

      return tempReturn;
   }

   /**
    * Schedules a single run 90 seconds later. If no response code has arrived and the request is
    * still active, the task clears active, shows the timeout error itself and closes the
    * connection from the timer thread. Because active is then false, run does not show a second
    * alert for whatever execute throws next.
    */
   private void startTimeout() {
      TimerTask task = new TimerTask() {
         public void run() {
            if ((responseCode == -9999) && (active == true)) {
               active = false;
               showError((new Exception(app.timeoutMsg + ".")));
               closeStreams();
            }
         }
      };
      timeoutTimer = new Timer();
      timeoutTimer.schedule(task, 90000L); // 90 seconds
   }

   /**
    * Performs the whole exchange. The request goes out, response headers are checked in a fixed
    * order, and the body is consumed along one of two paths. Any exception leaves as a plain
    * Exception carrying a user message. The finally block always cancels the timer, flushes the
    * reader, saves if needed and closes streams, including after an early return on inactivity.
    */
   private void execute() throws Exception {
      // open up the connection etc
      byte[] b = null;
      // -9999 means no response has arrived yet, which is the one state in which the timeout task
      // acts.
      responseCode = -9999;
      String params = buildParams();

      try {

         // Types 11, 4, 5, 6 and 7 run without starting the canvas transition; every other type
         // starts it here.
         if ((this.RequestType != 11)
               && (this.RequestType != 4)
               && (this.RequestType != 5)
               && (this.RequestType != 6)
               && (this.RequestType != 7)) {
            this.app.canvas.setTransition(true, true);
         }

         // The third argument asks the MIDP connector to throw timeout exceptions where the
         // platform supports them.
         this.conn = (HttpConnection) Connector.open(app.serverUrl, Connector.READ_WRITE,
               true);

         this.conn.setRequestMethod(HttpConnection.POST);

         // Only type -1 sends the application-version header and sets the screens' progress to 25.
         if (this.RequestType == -1) {
            String ver = this.app.midlet.getAppProperty("MIDlet-Version");
            if (ver != null) {
               this.conn.setRequestProperty("application-version", ver);
            }

            this.app.screens.setProgress(25);
         }

         this.conn.setRequestProperty("Content-Type",
               "application/x-www-form-urlencoded");
         this.conn.setRequestProperty("Accept", "application/octet-stream");
         if (this.app.sessionId != null) {
            this.conn.setRequestProperty("cookie", "JSESSIONID="
                  + this.app.sessionId);
         }

         // gzp=Y goes into params before the byte array is made, so it is sent and counted in
         // Content-Length.
         if (this.gzipEnabled) {
            this.conn.setRequestProperty("Accept-Encoding", "gzip");
            params += "&gzp=Y";
         }

         // The body bytes are produced after every parameter has been added, which keeps
         // Content-Length equal to the number of bytes written below.
         b = params.getBytes();
         this.conn.setRequestProperty("Content-Length",
               Integer.toString(b.length));
         this.conn.setRequestProperty("Connection", "close");
         this.conn.setRequestProperty("user-agent",
               "Profile/MIDP-1.0 Configutaion/CLDC-1.0");

         // Each of these checks ends the method without an error once a timeout has cleared
         // active; the finally block still runs.
         if (this.active == false)
            return;

         this.os = this.conn.openOutputStream();

         if (this.active == false)
            return;

         os.write(b);

         AppState.bytesSent += b.length;

         // now do the response stuff
         if (this.active == false)
            return;

         // The timer covers only the wait for the status line. If getResponseCode throws, the
         // finally block cancels the timer instead.
         startTimeout();
         this.responseCode = this.conn.getResponseCode();
         timeoutTimer.cancel();

         if (this.active == false)
            return;

         // A non-200 status becomes the server-not-found message, which the general catch below
         // keeps unchanged.
         if (responseCode != HttpConnection.HTTP_OK) {
            throw new IOException(app.serverNotFoundMsg);
         }

         if (this.active == false)
            return;

         // EXP = "Y" stops the request with the guest-expired message when syncState is still the
         // initial state, and with the account-expired message otherwise.
         String temp = this.conn.getHeaderField("EXP");

         if ((temp != null) && ("Y".equals(temp))) {
            if (this.app.syncState.equals(this.app.initialSyncState())) {
               throw new Exception(this.app.guestExpiredMsg);
            }
            else {
               throw new Exception(this.app.accountExpiredMsg);
            }
         }

         if (this.active == false)
            return;

         // The message is only stored at this point; run shows it after a successful execute.
         temp = this.conn.getHeaderField("SHM");

         if (temp != null) {
            this.hasMessage = true;
            message = temp;
         }

         if (this.active == false)
            return;

         // DUPU or DUPM stops the request whatever its value, as long as the header is present.
         temp = this.conn.getHeaderField("DUPU");

         if (temp != null) {
            throw new Exception(this.app.accountUsedMsg);
         }

         temp = this.conn.getHeaderField("DUPM");

         if (temp != null) {
            throw new Exception(this.app.trialUsedMsg);
         }

         // A TYPE value of "T" selects the trial label; any other present value selects the
         // licensed label.
         temp = this.conn.getHeaderField("TYPE");

         if (temp != null) {
            if (temp.equals("T")) {
               this.app.naText = this.app.trialLabel;
            }
            else {
               this.app.naText = this.app.licensedLabel;
            }
         }

         if (this.active == false)
            return;

         // The session id changes only when the header is present; buildParams and the cookie
         // header send the stored id on later requests.
         String sid = this.conn.getHeaderField("sessionId");

         if (sid != null) {
            this.app.sessionId = sid;
         }

         temp = this.conn.getHeaderField("Login");

         // A stored "Y" is never overwritten. When the stored value is null or "N", the header
         // value replaces it, even if the header is absent and the value becomes null.
         if ((this.app.loginStatus == null)
               || ("N".equals(this.app.loginStatus))) {
            this.app.loginStatus = temp;
         }

         // demoStatus is updated and settings are saved only in the initial sync state with
         // demoStatus "0", when ST is present and the login just checked is "Y".
         if (this.app.syncState.equals(this.app.initialSyncState())
               && (this.app.demoStatus.equals("0"))) {
            temp = this.conn.getHeaderField("ST");

            if ((temp != null)
                  && ("Y".equals(this.app.loginStatus))) {
               this.app.demoStatus = temp;
               this.app.store.saveSettings();
            }
         }

         // Every path that reads the body requires loginStatus "Y"; for example, a null stored
         // status with no Login header ends here with invalidUserMsg.
         if ((this.app.loginStatus == null)
               || (!"Y".equals(this.app.loginStatus))) {
            throw new Exception(this.app.invalidUserMsg + ".");
         }

         if (this.active == false)
            return;

         // The "connecting..." text and zero progress appear for all types except 11 and -1; type
         // -1 gets them only while the article view is the current screen.
         if (((this.RequestType != 11) && (this.RequestType != -1))
               || ((this.RequestType == -1) && this.app.canvas.currentScreen == this.app.articleView)) {
            this.app.canvas.setText(this.app.connectingMsg, Graphics.HCENTER, false, this.app.canvas.repaintProgress);
            this.app.canvas.animFrame = 3;
            this.app.canvas.text += "...";
            this.app.canvas.setProgress(0, this.app.canvas.repaintProgress);
         }

         // Read content length
         int contentLength = (int) this.conn.getLength();
         // The length reported by the connection, taken before any decompression, is added to the
         // received-byte total and passed to the gzip wrapper.
         AppState.bytesReceived += contentLength;
         this.is = this.conn.openInputStream();

         // Bodies of 20 bytes or fewer are read raw even when gzip was requested.
         if (this.gzipEnabled && contentLength > 20 && this.active) {
            // Filter it through gzip
            this.is = new java.util.zip.GZIPInputStream(
                  this.is, contentLength);
         }

         // An absent UCL header, or a value of "0", leaves updateLength at 0. For types 0 and 2
         // that means there is nothing to read; for other types the value only sizes the progress
         // steps in readBytes.
         temp = this.conn.getHeaderField("UCL");

         int updateLength = 0;

         if ((temp != null) && (!"0".equals(temp))) {
            updateLength = Integer.parseInt(temp);
         }

         // Types 0 and 2 read sectioned text below; every other type reads the entire body into
         // one array first.
         if ((this.RequestType != 2)
               && (this.RequestType != 0)) { // Read response into byte array

            this.app.canvas.progressShown = true;

            b = readBytes(updateLength);

            if (this.active == true) {
               // The reader receives a reference to this request before processing.
               this.app.reader.request = this;

               // The listed types pass the body to the reader unchanged. Type 5 also needs a SKIN
               // header and type 9 a multimedia value of "Y", and any type not handled fails only
               // after the body has been read.
               switch (this.RequestType) {
                  case -1:
                  case 4:
                  case 6:
                  case 7:
                  case 8:
                  case 10:
                  case 11:

                     this.app.reader
                           .process(b,
                                 this.RequestType);
                     break;

                  case 5: // Skins

                     // The skin name is stored before processing so the reader sees the new value.
                     temp = this.conn
                           .getHeaderField("SKIN");

                     if (temp != null) {
                        this.app.skin = temp;
                        this.app.reader
                              .process(b,
                                    this.RequestType);
                     }
                     else {
                        throw new Exception(
                              this.app.dataErrorMsg);
                     }
                     break;

                  case 9:

                     temp = this.conn
                           .getHeaderField("multimedia");

                     // they can get it

                     if ((temp != null)
                           && ("Y".equals(temp))) {
                        this.app.reader
                              .process(b,
                                    this.RequestType);
                     }
                     else {
                        throw new Exception(
                              this.app.imageUnavailableMsg);
                     }
                     break;

                  default:
                     throw new Exception(
                           this.app.invalidRequestMsg
                     );
               }
            }
         }
         else if ((updateLength > 0) && (this.active == true)) {
            // Get & apply renames
            if (updateLength > 20480) {
               // Example: updateLength 30000 exceeds 20480, which gives 99 steps of 303 bytes at 1
               // percent each, while 10000 gives 4 steps of 2500 bytes at 24 percent each.
               this.maxSteps = 99;
               this.bytesPerStep = updateLength / this.maxSteps;
            }
            else {
               this.maxSteps = 4;
               this.bytesPerStep = updateLength / this.maxSteps;
            }

            this.percentPerStep = 99 / this.maxSteps;

            // The sections arrive one after another on the same stream: CR bytes of renames, then
            // SR bytes of subscription commands, then the article index and its blocks. Each read
            // must consume its section fully for the next to line up.
            temp = this.conn.getHeaderField("CR");

            if ((temp != null) && (!"".equals(temp)) && (this.active == true)) {
               int renameLen = Integer.parseInt(temp);

               if (renameLen > 0) {
                  String renames = readText(renameLen);

                  if (this.active == true) {
                     applyRenames(renames);
                  }
               }
            }

            // Get & apply subscription commands
            temp = this.conn.getHeaderField("SR");

            if ((temp != null) && (!"0".equals(temp)) && (this.active == true)) {
               int subLen = Integer.parseInt(temp);

               if (subLen > 0) {
                  String subscriptions = readText(subLen);

                  if (this.active == true) {
                     applyCommands(subscriptions);
                  }
               }
            }

            // When renames and commands used up every byte announced by UCL, there is no article
            // section and the transition simply ends.
            if (updateLength == this.totalBytesRead) {
               this.app.canvas.setTransition(false, true);
            }
            else if (this.active == true) {
               // Process articles

               int articleLength = 0;
               // CUL gives the byte length of the article index that comes before the article
               // blocks.
               temp = this.conn.getHeaderField("CUL");

               if ((temp != null) && (!temp.equals(""))) {
                  articleLength = Integer.parseInt(temp);
               }

               String articles = readText(articleLength);

               // write as we go
               if ((articles != null)
                     && (!"0".equals(articles))) {
                  // Process article block
                  Vector urls = AppState.split(
                        articles, "^^",
                        false);

                  // The index is treated as alternating feed URLs and block lengths. For
                  // "u1^^120^^u2^^80", the loop reads 120 bytes for u1 and then 80 bytes for u2,
                  // in that order, from the stream.
                  int len = urls.size();

                  this.app.canvas.progressShown = true;
                  this.app.reader.request = this;
                  this.app.canvas.animState = 4;

                  // On MIDP-2.0 devices the blocks are only cached through cacheItems. Elsewhere
                  // the reader is started, each block goes to processArticles, and a final empty
                  // call finishes the run.
                  if (this.app.getProfiles().indexOf(
                        "MIDP-2.0") >= 0) {
                     this.app.itemList.items = null;
                     int ibucket = 0, blen = 0;
                     String url;

                     while ((ibucket < len)
                           && (this.active == true)) {
                        url = (String) urls
                              .elementAt(ibucket++);

                        // Every URL in the index must be a key in feeds; a missing key throws an
                        // exception with no message, which ends the request with unknownErrorMsg.
                        String fv = (this.app.connectingMsg
                              + ": " + ((Feed) this.app.feeds
                              .get(url)).displayName);

                        // Labels longer than 17 characters are cut to fit the canvas width minus
                        // 16 pixels.
                        if (fv.length() > 17) {
                           fv = AppState
                              .truncate(
                                    fv,
                                    this.app.textFont,
                                    this.app.canvas.canvasWidth - 16,
                                    17);
                        }

                        this.app.canvas
                              .setText(
                                    fv,
                                    0,
                                    true,
                                    this.app.canvas.repaintProgress);

                        // ibucket moves forward twice per block, so an index with an odd number of
                        // entries fails when it looks for the last length.
                        blen = Integer.parseInt((String) urls.elementAt(ibucket++));

                        String tempArticles = readText(blen);

                        // only complete blocks are stored
                        if ((tempArticles
                              .length() == blen)
                              && (this.active == true)) {
                           // A block shorter than announced, caused by end of stream or a timeout,
                           // is dropped instead of stored.
                           this.needsSave = true;
                           this.app.reader
                                 .cacheItems(tempArticles);
                        }
                     }

                     this.app.canvas
                           .setTransition(
                                 false,
                                 true);
                  }
                  else {
                     // The reader is started before any block is handed to processArticles.
                     this.app.reader.start();
                     this.app.itemList.items = null;
                     int ibucket = 0, blen = 0;
                     String url;

                     while ((ibucket < len)
                           && (this.active == true)) {
                        url = (String) urls
                              .elementAt(ibucket++);

                        String fv = (this.app.connectingMsg
                              + ": " + ((Feed) this.app.feeds
                              .get(url)).displayName);

                        if (fv.length() > 17) {
                           fv = AppState
                              .truncate(
                                    fv,
                                    this.app.textFont,
                                    this.app.canvas.canvasWidth - 16,
                                    17);
                        }

                        this.app.canvas
                              .setText(
                                    fv,
                                    0,
                                    true,
                                    this.app.canvas.repaintProgress);

                        blen = Integer
                              .parseInt((String) urls
                                    .elementAt(ibucket++));

                        String tempArticles = readText(blen);

                        // only complete blocks are processed
                        if ((tempArticles
                              .length() == blen)
                              && (this.active == true)) {
                           this.needsSave = true;
                           this.app.reader
                                 .processArticles(tempArticles);
                        }
                     }

                     // The empty call lets the reader finish the last block it has open.
                     this.app.reader
                           .processArticles(""); // process
                                                 // last
                                                 // reading

                     this.app.canvas
                           .setText(
                                 this.app.doneLabel,
                                 Graphics.HCENTER,
                                 true,
                                 this.app.canvas.repaintProgress);
                  }
               }
               else {
                  this.app.canvas
                        .setTransition(false, true);
               }
            }

            // cacheDirty is set only when applyCommands finished without an exception.
            if (this.cacheDirty == true) {
               this.app.feedTree.update();
            }
         }
         else if (!this.hasMessage) {
            // we got nothing
            this.app.canvas.setTransition(false, true);
            // This alert appears only when no update data arrived and the server sent no message;
            // otherwise run shows the message instead.
            this.app.canvas
                  .showAlert(this.app.noUpdatesMsg,
                        false, AlertType.INFO, true);
         }
      }
      catch (SecurityException se) {
         // Catch order matters: ConnectionNotFoundException is an IOException, so it must be
         // caught before the general Exception handler.
         throw new Exception(this.app.networkDeniedMsg);
      }
      catch (ConnectionNotFoundException cnfe) {
         throw new Exception(this.app.serverNotFoundMsg);
      }
      catch (Exception e) {
         e.printStackTrace();

         String etot = e.getMessage();

         // A null or empty message is replaced so the user never sees a blank alert.
         if ((etot == null) || (etot.equals(""))) {
            etot = this.app.unknownErrorMsg;
         }

         throw new Exception(etot);
      }
      finally {

         // The sentinel is changed before cancelling, so a timer task that is already running
         // finds no pending response and does nothing.
         if (this.timeoutTimer != null) {
            this.responseCode = 12345; // keeps the timeout task from firing
            timeoutTimer.cancel();
         }

         try {
            // Runs on every exit path, including an early return after a timeout.
            this.app.canvas.setTransition(false, true);

            // finish up last thread
            if (this.app.reader.running == true) {
               // Finishes any article processing the reader still has running, including after a
               // failure partway through the blocks.
               this.app.reader.processArticles("");
            }

            // Write updates
            if (((this.RequestType == 2)
                  || (this.RequestType == 0)) && this.needsSave) {
               // The user tree is written once per request, only for the sectioned types and only
               // if something changed.
               this.app.store.saveUserTree();
               this.needsSave = false;
            }

            // Failures in this cleanup are printed and swallowed, so the exception from the try
            // block is the one that propagates.
            this.closeStreams();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Closes the input stream, then the output stream, then the connection, each on its own and
    * ignoring close failures. Setting each field to null turns a second call from the timer task
    * or the finally block into a no-op.
    */
   private void closeStreams() {
      if (this.is != null) {
         try {
            is.close();
         }
         catch (Exception e) {
         }

         is = null;
      }

      if (this.os != null) {
         try {
            os.close();
         }
         catch (Exception e) {
         }

         os = null;
      }

      if (this.conn != null) {
         try {
            conn.close();
         }
         catch (Exception e) {
         }

         conn = null;
      }
   }

   /**
    * The SHM message is shown only after execute returns normally, which includes an early return
    * on inactivity.
    */
   public void run() {
      try {
         execute();

         if (this.hasMessage == true) {
            this.hasMessage = false;

            this.app.canvas.setTransition(false, true);
            this.app.canvas
                  .showAlert(
                        this.message,
                        false, AlertType.INFO, true); // Show
                                                      // message
         }
      }
      catch (Exception e) {
         // After a timeout the task has already shown the error, so the exception that follows is
         // ignored here.
         if (this.active == true) {
            showError(e);
         }
      }
   }

   /**
    * When showImages is "N", the error goes into an alert over the current Form, or onto the
    * canvas if the article view is showing; with neither, nothing is shown. With any other
    * showImages value the canvas always shows the error.
    */
   private void showError(Exception e) {
      e.printStackTrace();

      // Show the exception if we're set up to.
      if ("N".equals(this.app.showImages)) {
         // Try to show the message
         if (this.app.display.getCurrent() instanceof Form) {
            Alert alert = new Alert(
                  this.app.errorTitle, e.getMessage(), null,
                  AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);

            Form form = (Form) this.app.display.getCurrent();
            // The form's last item is deleted before the alert returns to that form, so the form
            // must hold at least one item.
            form.delete(form.size() - 1);

            this.app.display.setCurrent(alert, form); // return
                                                      // to
                                                      // form
         }
         else if (this.app.canvas.currentScreen instanceof ArticleView) {
            this.app.canvas.setTransition(false, true);
            this.app.canvas
                  .showAlert(
                        e.getMessage(),
                        false, AlertType.INFO, true);
         }
      }
      else {
         this.app.canvas.setTransition(false, true);
         this.app.canvas
               .showAlert(
                     e.getMessage(),
                     false, AlertType.INFO, true);
      }
   }

   /**
    * Each "^^"-separated entry loses everything up to its first "="; with no "=", the whole entry
    * is kept. Only entries starting with "a`" are used. A feed entry such as "a`!u1@u2@News"
    * re-keys feed u1 as u2 titled News, unless u2 already exists, in which case u1 is removed from
    * the tree instead. A folder entry such as "a`~x~New@old" renames folder old to New. Any
    * exception skips the remaining entries and the deleteTreeUpdates call.
    */
   public void applyRenames(String renames) {
      try {
         Vector temp = null;
         temp = AppState.split(renames, "^^", false);

         int ilen = temp.size();

         for (int i = 0; i < ilen; i++) {
            String url, newUrl;

            url = null;
            newUrl = "";

            renames = (String) temp.elementAt(i);

            if (renames == null) {
               continue;
            }

            renames = renames.substring((renames.indexOf("=") + 1),
                  renames.length());

            int i_pos;
            Feed feed;

            if (renames.startsWith("a`")) { // we're renaming
               String newTitle = null;
               i_pos = renames.indexOf("`!");
               int atPos;

               // i_pos is 1 when the entry begins "a`!", which is enough to pass this test.
               if (i_pos > 0) { // feed URL update
                  atPos = renames.indexOf('@',
                        i_pos);

                  url = renames.substring(i_pos + 2,
                        atPos);

                  atPos++;

                  i_pos = renames.indexOf('@',
                        atPos);

                  if (i_pos < 0) {
                     newUrl = renames.substring(atPos,
                           renames.length());
                  }
                  else {
                     newUrl = renames.substring(atPos,
                           i_pos);
                     newTitle = renames
                           .substring(i_pos + 1,
                                 renames.length());
                  }

                  if (this.app.feeds.containsKey(newUrl)) {
                     this.app.feedTree.removeNode(
                           (Feed) this.app.feeds
                                 .get(url), false);
                  }
                  else {
                     // its status, new url, maybe new
                     // display name
                     feed = (Feed) this.app.feeds
                           .get(url);

                     if (feed != null) {
                        // The value "-1" disables the feed and leaves its name, and therefore its
                        // key, unchanged.
                        if (newUrl.equals("-1")) // this
                                                   // feed
                                                   // is
                                                   // now
                                                   // inactive
                        {
                           feed.enabled = false;
                        }
                        else {
                           feed.name = newUrl;
                        }

                        if ((newTitle != null)
                              && (!newTitle
                                    .equals(""))) {
                           feed.displayName = newTitle;
                        }

                        // The feed is removed and put back under its current name, so the table
                        // key always matches feed.name.
                        this.app.feeds.remove(url);
                        this.app.feeds.put(feed.name,
                              feed);
                     }
                  }
               }
               else {
                  // Folder rename new
                  int topPos = renames
                        .lastIndexOf('~');

                  // The new folder name runs from the last '~' to the next '@'; the old key is
                  // everything after that '@'.
                  if (topPos > 0) {
                     atPos = renames.indexOf('@',
                           topPos);

                     if (atPos > 0) {
                        String newFolder = renames
                              .substring(topPos + 1,
                                    atPos);
                        String oldUrl = renames
                              .substring(atPos + 1,
                                    renames.length());

                        Folder folder = (Folder) this.app.folders
                              .get(oldUrl);

                        if (folder != null) {
                           folder.name = newFolder;
                           this.app.folders
                                 .remove(oldUrl);
                           this.app.folders
                                 .put(
                                       folder.name,
                                       folder);
                        }
                     }
                  }
               }
            }
         }

         // Stored tree updates are cleared only after every entry has been applied without an
         // exception.
         this.app.store.deleteTreeUpdates();
         this.needsSave = true;
      }
      catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Applies "^^"-separated commands. Add feed "a`~p1`!u1@Feed" puts feed u1, titled Feed, in
    * folder p1, or in the root when there is no "~". Add folder "a`~p1~f2@T" creates f2 in p1, and
    * "a`~f2@T" creates it in the root. "r`~key@T" or "r`!key@T" renames a folder or a feed,
    * "d`~key" or "d`!key" deletes, and "m`~parent!feed" or "m`~parent~folder" moves, where parent
    * "0" means root. Keys that already exist are skipped on add. An unknown parent key throws,
    * which skips the remaining commands.
    */
   private void applyCommands(String newSubs) {
      try {
         // process the commands out
         Vector temp = null;
         temp = AppState.split(newSubs, "^^", false);

         int ilen = temp.size();

         for (int i = 0; i < ilen; i++) {
            newSubs = (String) temp.elementAt(i);

            if (newSubs == null) {
               continue;
            }

            // Entries that begin with none of the four prefixes are ignored.
            if (newSubs.startsWith("a`")) { // Add
               Folder parent = null; // set to null to
                                       // default to root
               int i_pos = -1;

               String parentUniqueName = null;
               String newName = null;
               String newTitle = null;

               i_pos = newSubs.indexOf("`!");

               if (i_pos > -1) { // new feed

                  int tilda = newSubs.indexOf("~");

                  if (tilda > -1) {
                     parentUniqueName = newSubs
                           .substring(tilda + 1,
                                 i_pos);
                  }

                  int at = newSubs.indexOf("@");

                  if (at > -1) {
                     newName = newSubs.substring(
                           i_pos + 2, at);

                     newTitle = newSubs.substring(at + 1,
                           newSubs.length());

                     if (!this.app.feeds
                           .containsKey(newName)) {
                        Feed f = new Feed(newName,
                              newTitle);

                        if (parentUniqueName == null) { // root
                           parent = this.app.rootFolder;
                        }
                        else {
                           parent = (Folder) this.app.folders
                                 .get(
                                       parentUniqueName);
                        }

                        parent.addFeed(f);
                        this.app.feeds.put(f.name, f);
                     }
                  }

               }
               else {
                  // This is a new folder
                  int tildaPos = newSubs.indexOf("~");
                  int tildaPos1 = newSubs.indexOf("~", tildaPos + 1);
                  int atPos = newSubs.indexOf("@");

                  if (atPos > -1) {

                     if (tildaPos1 > -1) {
                        parentUniqueName = newSubs
                              .substring(
                                    tildaPos + 1,
                                    tildaPos1);
                        newName = newSubs
                              .substring(tildaPos1 + 1,
                                    atPos);
                     }
                     else {
                        newName = newSubs.substring(
                              tildaPos + 1, atPos);
                     }

                     newTitle = newSubs.substring(atPos + 1,
                           newSubs.length());

                     // A folder name that already exists is skipped, so repeating an add command
                     // does nothing.
                     if (!this.app.folders
                           .containsKey(newName)) { // Only if it doesn't
                                                    // exist in hashtable
                        Folder f = new Folder(
                              newName, newTitle);

                        if (parentUniqueName == null) { // root
                           parent = this.app.rootFolder;
                        }
                        else {
                           parent = (Folder) this.app.folders
                                 .get(
                                       parentUniqueName);
                        }

                        parent.addFolder(f);
                        this.app.folders.put(
                              f.name, f);
                     }
                  }
               }
            }
            else if (newSubs.startsWith("r`")) { // Rename

               int i_tilda = -1;
               int i_at = -1;

               i_tilda = newSubs.indexOf("~");
               i_at = newSubs.indexOf("@");

               // An entry with no '@' is ignored. Folder renames need the key to exist, while feed
               // renames skip a missing key.
               if (i_at > -1) {
                  if (i_tilda > -1) { // folder rename
                     String url, newTitle;
                     url = null;
                     newTitle = null;

                     Folder folder = null;
                     url = newSubs.substring(i_tilda + 1,
                           i_at);
                     newTitle = newSubs.substring(i_at + 1,
                           newSubs.length());

                     folder = (Folder) this.app.folders
                           .get(url);
                     folder.displayName = newTitle;

                  }
                  else {
                     int exPos = newSubs.indexOf("!");

                     if (exPos > -1) {
                        // feed rename
                        String url, newTitle;
                        Feed feed = null;
                        url = null;
                        newTitle = null;

                        url = newSubs.substring(exPos + 1,
                              i_at);
                        newTitle = newSubs.substring(i_at + 1,
                              newSubs.length());

                        feed = (Feed) this.app.feeds
                              .get(url);

                        if (feed != null) {
                           feed.displayName = newTitle;
                        }
                     }
                  }
               }
            }
            else if (newSubs.startsWith("d`")) { // delete
               // Deletions remove nodes through the tree view, and only for keys present in the
               // tables.
               int tilda = newSubs.indexOf("~");

               if (tilda > -1) {
                  // Delete folder
                  String uniqueName = newSubs
                        .substring(tilda + 1);

                  if (this.app.folders.containsKey(uniqueName)) {
                     Node node = (Node) this.app.folders
                           .get(uniqueName);
                     this.app.feedTree.removeNode(node, false);
                  }
               }
               else {
                  // Delete feed
                  String uniqueName = newSubs
                        .substring(newSubs.indexOf("!") + 1);

                  if (this.app.feeds.containsKey(uniqueName)) {
                     Node node = (Node) this.app.feeds
                           .get(uniqueName);

                     this.app.feedTree.removeNode(node, false);
                  }
               }
            }
            else if (newSubs.startsWith("m`")) { // move

               // Remove node from old location
               String newParent = null;
               String oldNode = null;
               Feed f = null;
               boolean isFeed = false;
               Folder fo = null;

               // The node is detached from the tree first and then attached under the new parent,
               // which must be "0" or an existing folder key.
               int exPos = newSubs.indexOf("!");

               if (exPos > -1) { // move feed
                  newParent = newSubs.substring(
                        newSubs.indexOf("~") + 1, exPos);
                  oldNode = newSubs.substring(exPos + 1,
                        newSubs.length());

                  f = (Feed) this.app.feeds
                        .get(oldNode);

                  this.app.feedTree.removeNode(
                        f, true);

                  isFeed = true;
               }
               else {
                  int tildaPos = newSubs.indexOf("~");
                  int tildaPos1 = newSubs.indexOf("~",
                        tildaPos + 1);

                  newParent = newSubs.substring(
                        tildaPos + 1, tildaPos1);
                  oldNode = newSubs.substring(
                        tildaPos1 + 1, newSubs.length());

                  fo = (Folder) this.app.folders
                        .get(oldNode);

                  this.app.feedTree
                        .removeNode(fo, true);
               }

               Folder parent = null;

               // Add node to new location
               if ("0".equals(newParent)) {
                  parent = this.app.rootFolder;
               }
               else { // Find folder
                  parent = (Folder) this.app.folders
                        .get(newParent);
               }

               if (isFeed) {
                  parent.addFeed(f);
               }
               else {
                  parent.addFolder(fo);
               }

            }
         }

         // Reached only when every command succeeded; needsSave below is set either way.
         this.cacheDirty = true;
      }
      catch (Exception e) {
         e.printStackTrace();
      }
      finally {
         this.needsSave = true;

         // The view is reset to the root folder. The second argument is true only when nothing is
         // selected; otherwise the tree is marked as modified.
         if (this.app.feedTree.selected == null) {
            this.app.feedTree.setFolder(this.app
                  .getRootFolder(), true);
         }
         else {
            this.app.feedTree.setFolder(this.app
                  .getRootFolder(), false);
            this.app.feedTree.modified = true;
         }

         // Switches to the feed tree view when another screen is showing and at least one feed or
         // folder exists; otherwise it only refreshes the tree.
         if (!((this.app.canvas.currentScreen instanceof FeedTreeView))
               && ((this.app.feeds.size() > 0) || (this.app.folders.size() > 0))) {
            this.app.canvas.currentScreen = this.app.feedTree;

            this.app.canvas.currentScreen.update();
            this.app.canvas.refresh();
         }
         else
            this.app.feedTree.update();
      }
   }
}
