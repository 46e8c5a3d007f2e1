/*
 * Checks an unlock key on a background thread. doInBackground hashes the key and user id with MD5
 * and fixed text, sends both in a request to a key server and parses the one-line answer. Each
 * step either leaves result null so the next step runs, or sets a failed TaskResult that stops the
 * later steps. A successful answer marks all courses, or the listed course ids, as purchased
 * through IDBSelect. The result goes to the listener in onPostExecute, or in setListener if the
 * listener attaches after completion, and is then cleared so it is delivered once.
 */
package com.torlelio.labs.et;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles key validation
 *
 */
public class KeyModuleTask extends AsyncTask<Void, Integer, Void> implements ITask {
	private static final String APP_NAME = "eTeacher";

	private Context context;
	private ITaskProgressListener listener;
	
	private TaskResult result;
	
	private String userId;
	private String providedKey;
	
	public KeyModuleTask(Context context, String key, String userId){
		this.context = context;
		this.providedKey = key;
		this.userId = userId;
	}
	
	@Override
	public void start() {
		execute();
	}
	
	public void setListener(ITaskProgressListener listener) {
		this.listener = listener;
		// Each new listener first gets the verifying message at progress 0; a result that finished
		// while no listener was attached is delivered here.
		if(listener != null) {
			listener.onProgress(context.getString(R.string.key_verifying_message), 0);
			if(result != null && result.isCompleted()) {
				listener.onComplete(result);
				// Delivered here, so onPostExecute does not deliver it again.
				result = null;
				this.listener = null;
			}
		}
	}
	
	public void cancelTask(boolean mayInterruptIfRunning) {
		this.cancel(mayInterruptIfRunning);
	}
	
	@Override
	protected void onCancelled() {
		// AsyncTask calls this instead of onPostExecute once cancelled; the listener is dropped,
		// so onPostExecute never reaches it.
		this.listener = null;
	}
	
	private String computeHash(String userId){
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// A missing digest algorithm is recorded as a device error; doInBackground sees the
			// non-null result and stops before any network call.
			result = new TaskResult(true, false,
				context.getString(R.string.key_device_error));
			return null;
		}
		String text = "<salt-1>" + providedKey + "<salt-2>" + userId + "<salt-3>";
		md.update(text.getBytes());
		byte[] digest = md.digest();
		BigInteger bigIntegerDigest = new BigInteger(1, digest);
		// Formats the digest as zero-padded hex of twice the byte count; e.g. 16 MD5 bytes give 32
		// characters, which keeps the leading zeros that BigInteger drops.
		String hashed = String.format("%0" + (digest.length << 1) + "x", bigIntegerDigest);
		return hashed;
	}
	
	private String sendKey(String userID, String hashedKey){
		BufferedReader reader = null;
		String line = null;
		
		try{
			// Key and user id are URL-encoded; the hash is hex and needs no encoding.
			String urlString = String.format(
					"https://keys.example/KluczeMobile/index.php?n=%s&k=%s&i=%s&h=%s",
					APP_NAME, URLEncoder.encode(providedKey, "UTF-8"),
					URLEncoder.encode(userID, "UTF-8"), hashedKey);
			URL url = new URL(urlString);
			
			URLConnection connection = url.openConnection();
			// Both timeouts are 5 seconds, so a stalled server ends as a connection error and does
			// not block the task.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.connect();
			
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			// Only the first line of the response is read; it is null for an empty body.
			line = reader.readLine();
		}catch(IOException ex){

			// Any IOException becomes a connection-error result, and line stays null.
			result = new TaskResult(true, false,
				context.getString(R.string.key_connection_error)
			);
		}finally{
			try {
				if(reader != null){
					reader.close();
				}
			} catch (IOException e) {}
		}
		return line;
	}
	
	private void handleAnswer(String answer){
		if(answer == null){
			result = new TaskResult(true, false,
				context.getString(R.string.key_server_error)
			);
			return;
		}
		// Answers are compared after trimming and lowercasing; e.g. " OK|ALL" becomes "ok|all".
		answer = answer.trim().toLowerCase();
		if(answer.equals("error")){
			result = new TaskResult(true, false,
				context.getString(R.string.key_hash_error)
			);
		}else if(answer.equals("nokey")){
			result = new TaskResult(true, false,
				context.getString(R.string.key_key_error)
			);
		}else{
			// expected answers: "ok|2,3,4,5" or "ok|all"
			String[] answerSections = answer.split("\\|");
			// Anything that does not split into exactly two parts with "ok" first counts as a
			// server error.
			if(answerSections.length != 2 || !answerSections[0].equals("ok")){
				result = new TaskResult(true, false,
					context.getString(R.string.key_server_error)
				);
				return;
			}
			if(answerSections[1].equals("all")){
				IDBSelect dbSelect = MainActivity.getDBHelper(context).getDBSelect();
				dbSelect.changeAllPurchased(1);
				
				result = new TaskResult(true, true, null);
				result.setResult(context.getString(R.string.key_all_courses_unlocked));
			}else{
				List<Integer> effectIDs = new ArrayList<Integer>();
				// Entries that are not integers are logged and skipped; e.g. "2, x,5" unlocks 2
				// and 5 and still reports success.
				for(String effectID: answerSections[1].split(",")){
					try{																	
						effectIDs.add(Integer.valueOf(effectID.trim()));
					}catch(NumberFormatException ex){
						Log.d("KeyModule", "Invalid effectId: " + effectID);
					}
				}
				for(int effectId: effectIDs){
					IDBSelect dbSelect = MainActivity.getDBHelper(context).getDBSelect();
					dbSelect.changeCoursePurchaseState(effectId, 1);
				}
				
				result = new TaskResult(true, true, null);
				result.setResult(context.getString(R.string.key_courses_unlocked));
			}
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		String hashedKey = computeHash(this.userId);
		
		// Stops when hashing failed or the task was cancelled before the request.
		if(result != null || this.isCancelled()){ // device error
			return null;
		}
		
		String answer = sendKey(this.userId, hashedKey);
		// A non-null result here is the connection error recorded by sendKey.
		if(result != null){
			return null;
		}
		
		if(this.isCancelled()){ // cancelled
			return null;
		}
		
		handleAnswer(answer);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void arg){
		// With no listener the result is kept, so a later setListener can deliver it.
		if(listener != null){
			listener.onComplete(result);
			result = null;
			listener = null;
		}
	}
}
