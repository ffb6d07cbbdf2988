/*
 * Fetches a word's pronunciation into a cache file and plays it with a single MediaPlayer.
 * startLoadSound builds the path under the app's files directory, Temp/en or Temp/sk, named by the
 * encrypted hex of the lowercased word. It reuses the file if it exists, otherwise fetches it
 * through LoadSoundToLocal, then prepares the player asynchronously. onPrepared shows the sound
 * button, after which playSound can start playback. onError deletes the cached file and repeats
 * the fetch and prepare, using the msWord, miDictType, msLocalSource and miDataStatus left by
 * startLoadSound.
 */
package alnoria.common.code;

import android.media.MediaPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

public class SoundPlayer implements android.media.MediaPlayer.OnPreparedListener,android.media.MediaPlayer.OnErrorListener,android.media.MediaPlayer.OnCompletionListener
{
	 MediaPlayer mp;

     /**
      * Status values: 0 is finished, 1 to 5 are the loading passes stepped through by
      * LoadSoundToLocal, and 6 is set when the player cannot take the file.
      */
     final int SPstt_Finished=0;
	 final int SPstt_Data1Loading =1;
     final int SPstt_Data2Loading =2;
     final int SPstt_Data3Loading =3;
     final int SPstt_Data4Loading =4;
     final int SPstt_Data5Loading =5;
     final int SPstt_GLoading =6;
     private int miDataStatus = SPstt_Finished;

	 /**
	  * Set by startLoadSound. It is the target for the fetch, the player's data source and the
	  * file onError deletes.
	  */
	 private String msLocalSource = "";


     private String msWord = "";
     private int miDictType = 0;



	 DetailFragment mDetailView ;


     public String msSoundUri;

	 public SoundPlayer(DetailFragment dtFrag)
	 {

		  mDetailView = dtFrag;

		  mp = new MediaPlayer(); 

		  mp.setOnPreparedListener(this);
		  mp.setOnErrorListener(this);
		  mp.setOnCompletionListener(this);
	 }

    /**
     * Lowercases the word first, so "Hello" and "hello" map to the same cache file.
     */
    public String GetFileNameFromWord(String szWord){
        String szToFileName;
        szToFileName = szWord.toLowerCase();
        szToFileName = mDetailView.mDictActivity.mBisObject.AESEncryptHex(szToFileName);
        return szToFileName;
    }

     /**
      * Loops while the status is between 1 and 5 and no download has succeeded. If that loop fails
      * or is skipped, it asks mBisObject.GetSound to write the file. Only a result of 1 counts as
      * success.
      */
     public boolean LoadSoundToLocal() {

         boolean bRVal = false;
         String szDictCode = "";

         String szToFileName = GetFileNameFromWord(msWord);
         String szDownUrl = "";
         bRVal = false;
         while (!bRVal && miDataStatus > 0 && miDataStatus < 6) {

             String szSubPath = "";
             // szSubPath is empty on every pass, so no download is attempted and each pass only
             // increments the status. Starting from 1, the loop ends at 6 after five passes.
             if (szSubPath.length() > 0 && szDownUrl.length() == 0) {
                 szDownUrl = szToFileName + ".mp3";
             } else
                 szDownUrl = "";
             if (szDownUrl.length() > 0) {
                 bRVal = DownloadFile(szDownUrl, msLocalSource);
             }

             if (!bRVal)
                 miDataStatus++;
         }
         // The dictionary code stays empty for types other than 0 and 1.
         if (!bRVal) {
             if (miDictType == 0) //en
                 szDictCode = "en";
             else if (miDictType == 1)
                 szDictCode = "sk";

             int iRe = 0;
             String szName = msWord;

             szName = stringByAddingPercentEscapesUsingEncoding(szName);
             // Any Throwable from GetSound is swallowed, leaving iRe at 0, so the method returns
             // false.
             try {
                 iRe = mDetailView.mBisObject.GetSound(msWord, szName, szDictCode, msLocalSource);  //szDictCode
             } catch (Throwable t) {
             }
             if (iRe == 1)
                 bRVal = true;
         }

         return bRVal;
     }
     /**
      * Signed bytes are shifted into 0 to 255 before testing. Control bytes, space, non-ASCII
      * bytes and the listed reserved characters become %XX in uppercase hex. Example: "a é" in
      * UTF-8 gives "a%20%C3%A9".
      */
     public static String stringByAddingPercentEscapesUsingEncoding(String s, String charsetName) throws UnsupportedEncodingException {
         /*
          Encodes the string with the given charset and percent-escapes every
          byte that is not a printable ASCII character or is one of the
          reserved characters listed below.
          */
         final byte[] bytes = s.getBytes(charsetName);
         final StringBuilder builder = new StringBuilder(bytes.length);
         for (int i = 0; i < bytes.length; ++i){
             int b = bytes[i];
             if(b < 0){
                 b += 256;
             }
             if( b <= 32 || b >= 127 /* printable characters */
                     ||  b == '"' || b == '%' || b == '<'
                     ||  b == '>' || b == ' ' || b == '['
                     ||  b == '\\' || b == ']' || b == '^'
                     ||  b == '`' || b == '{' || b == '|'
                     ||  b == '}'){
                 builder.append(String.format("%%%02X", b));
             }else{
                 builder.append((char)b);
             }
         }
         return builder.toString();
     }
     
     /**
      * Uses UTF-8 and turns the checked exception into an unchecked one.
      */
     public static String stringByAddingPercentEscapesUsingEncoding(String s) {
         try{
             return stringByAddingPercentEscapesUsingEncoding(s, "UTF-8");
         }catch(UnsupportedEncodingException e){
             throw new RuntimeException("Java platforms are required to support UTF-8");
         }
     }
	 
	/**
	 * Copies the URL's stream into the output file in 10 KB chunks. It returns true only when
	 * every read, write and close succeeds; any exception is printed and false is returned. The
	 * finally block closes whatever streams were opened.
	 */
	public boolean DownloadFile(String urlPath, String outFilePath )
	{
		int count;
		boolean bRet = false;
		InputStream input = null;
		OutputStream output = null;

		try {

			URL url = new URL(urlPath);

			URLConnection connection = url.openConnection();

			connection.connect();

			// input stream to read file - with 8k buffer
			input = new BufferedInputStream(url.openStream());

			// Output stream to write file
			output = new FileOutputStream(outFilePath);

			byte data[] = new byte[1024*10];

			
			while ((count = input.read(data)) != -1) {
				
				output.write(data, 0, count);
			}

			// flushing output
			output.flush();
		

			// closing streams
			output.close();
			input.close();

			bRet = true;
		} catch (Exception e) {
            e.printStackTrace();
		} finally {
			// A failed read or write still releases both streams.
			try {
				if (output != null) output.close();
				if (input != null) input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	
		return bRet;		
	}

    /**
     * Turns "/" into "_" and each uppercase ASCII letter into its lowercase form followed by "_".
     * Example: "AB/c" becomes "AB_c", then "a_B_c", then "a_b__c".
     */
    public String RefineFileName(String szWord){
        szWord = szWord.replace("/","_");
        szWord = szWord.replace("A","a_");
        szWord = szWord.replace("B","b_");
        szWord = szWord.replace("C","c_");
        szWord = szWord.replace("D","d_");
        szWord = szWord.replace("E","e_");
        szWord = szWord.replace("F","f_");
        szWord = szWord.replace("G","g_");
        szWord = szWord.replace("H","h_");
        szWord = szWord.replace("I","i_");
        szWord = szWord.replace("J","j_");
        szWord = szWord.replace("K","k_");
        szWord = szWord.replace("L","l_");
        szWord = szWord.replace("M","m_");
        szWord = szWord.replace("N","n_");
        szWord = szWord.replace("O","o_");
        szWord = szWord.replace("P","p_");
        szWord = szWord.replace("Q","q_");
        szWord = szWord.replace("R","r_");
        szWord = szWord.replace("S","s_");
        szWord = szWord.replace("T","t_");
        szWord = szWord.replace("U","u_");
        szWord = szWord.replace("V","v_");
        szWord = szWord.replace("W","w_");
        szWord = szWord.replace("X","x_");
        szWord = szWord.replace("Y","y_");
        szWord = szWord.replace("Z","z_");
        return szWord;
    }

	/**
	 * Ignores null or empty words. Example: type 0 gives filesDir + "/Temp/en/" + the hex name.
	 * Any other type leaves the path as the Temp directory itself.
	 */
	public void startLoadSound(String szWord, int uiDictType) {
		// start loading
		if (szWord != null && szWord.length() > 0) {

            boolean bFileexists, bRVal = false;
            String szFileName = GetFileNameFromWord(szWord);
            String szLocalFileName, szCachePath;
            szCachePath = mDetailView.mDictActivity.getFilesDir().getAbsolutePath();
            szCachePath += "/Temp/";
            if (uiDictType == 0)
                szCachePath += "en/" + szFileName;
            else if (uiDictType == 1)
                szCachePath += "sk/" + szFileName;
            szLocalFileName = szCachePath;
            msLocalSource = szLocalFileName;

            File testfile = new File(szLocalFileName);
            msWord = szWord;
            miDictType = uiDictType;
            bFileexists = testfile.exists();

            // An existing cache file skips fetching and goes straight to preparing the player.
            if (!bFileexists) {

                miDataStatus = SPstt_Data1Loading;

                bRVal = LoadSoundToLocal();
            } else {
                miDataStatus = SPstt_Finished;
                bRVal = true;

            }

            // Preparation is asynchronous, and onPrepared or onError reports the outcome. If
            // setting up the source throws, the cached file is deleted so the next call fetches it
            // again, and the status becomes 6.
            if (bRVal) {

                try {
                    mp.reset();
                    mp.setDataSource(msLocalSource);
                    mp.prepareAsync();
                } catch (Exception e) {
                    e.printStackTrace();
                    if(testfile.exists())
                        testfile.delete();
                    miDataStatus = SPstt_GLoading;
                }
            }
		}
	}


	
	/**
	 * Relies on onPrepared having run for the current source.
	 */
	public void playSound() {
		mp.start();
	}
	

	@Override
	    public void onCompletion(MediaPlayer arg0) {

	    }


		 

	/**
	 * Deletes the cached file and fetches again, starting from the current miDataStatus. If that
	 * status is already outside 1 to 5, the loop is skipped and GetSound is tried directly. On a
	 * successful fetch, the player is reset and prepared again. Returning false makes MediaPlayer
	 * also call onCompletion.
	 */
	@Override

	    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {

            File testfile = new File(msLocalSource);
           if(testfile.exists())
                testfile.delete();



            boolean bRVal = false;
            bRVal = LoadSoundToLocal();

            if (bRVal) {

                try {
                    arg0.reset();
                    arg0.setDataSource(msLocalSource);
                    arg0.prepareAsync();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


	        return false;
	    }

	    

	/**
	 * Shows the sound button and marks loading finished once the player is ready.
	 */
	@Override

	    public void onPrepared(MediaPlayer arg0) {
		mDetailView.VisibleSoundButton();
        miDataStatus = SPstt_Finished;
	    }

}
