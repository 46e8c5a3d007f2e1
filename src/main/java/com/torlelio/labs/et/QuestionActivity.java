/*
 * Runs a multiple-choice quiz screen: each question's answers are shuffled into a list, the user
 * taps one, the rows are recoloured to show the correct and chosen answers, and a queue of
 * feedback sounds drawn from the database is played. onCreate resolves the drill, builds the
 * answer adapter and next button, then either restores the retained Save object or starts fresh
 * behind an instruction dialog whose dismissal calls showQuestion. A tap runs afterAnswerSelected
 * (progress, marking, sound queue) and then updateAnswersUI, and the next button calls
 * goToNextQuestion, which shows another question or finishes the drill with a mark and a closing
 * dialog. The MediaPlayer, sound queue and recent-pick lists travel across configuration changes
 * inside Save, while two static flags are shared with the screen broadcast receiver and the
 * options menu. Empty protected methods (beforeShowQuestion, afterShowQuestion,
 * onNextQuestionAvailable) and saveData give a subclass points to plug in.
 */
package com.torlelio.labs.et;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class QuestionActivity extends BaseActivity {

	/**
	 * Looks applied by updateNextButton: DISABLED shows the disabled image fully opaque,
	 * BEFORE_ANSWERS_ACCEPTED shows the enabled image at alpha 128 (about half transparent),
	 * AFTER_ANSWERS_ACCEPTED shows it fully opaque.
	 */
	protected enum NextButtonState
	{
		DISABLED, BEFORE_ANSWERS_ACCEPTED, AFTER_ANSWERS_ACCEPTED 
	}
	
	/**
	 * Static, so it outlives rotated instances; set by screenReceiver and read in onResume, which
	 * restarts the player only while this is false so sound does not resume behind a lock screen.
	 */
	protected static boolean screenOffOrLocked;
	/**
	 * Static flag that, together with a non-null answerSoundPath, makes the replay menu item
	 * visible; cleared when a question changes or a drill starts fresh, set once the sound queue
	 * runs dry or nothing was queued.
	 */
	protected static boolean answerSoundAvailable;
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	protected static final int INSTRUCTION_DIALOG = 1;
	protected static final int FINISHED_DIALOG = 2;
	protected static final int CANCEL_DIALOG = 3;
	
	/**
	 * Asset folder paths of the kind showRandomSmileyImage accepts; every file listed under a
	 * folder is a candidate image.
	 */
	protected static final String SMILIES_GOOD_ASSETS_PATH = "icons/smilies_good";
	protected static final String SMILIES_WRONG_ASSETS_PATH = "icons/smilies_wrong";
	/**
	 * How many recent picks each list in getRandomIncludingLRU keeps; with 3, a pick avoids the
	 * previous three picks whenever more than three values exist.
	 */
	private static final int RANDOM_LRU_MAX_SIZE = 3;

	/**
	 * State handed from onRetainNonConfigurationInstance to the next instance through
	 * getLastNonConfigurationInstance; each field mirrors the activity field of the same name and
	 * is assigned by reference, so the same player, queue and lists are shared with the new
	 * instance.
	 */
	protected static class Save implements Serializable
	{
		private static final long serialVersionUID = 1L;
		private Drill selectedDrill;
		private int currentQuestion;
		private List<Answer> answers;
		private int selectedAnswerPosition;
		private int progress;
		private boolean isInstructionDialogGone;
		private Sound resultSound;
		private MediaPlayer player;
		private LinkedList<String> soundsToPlay;
		private String answerSoundPath;
		private HashMap<String, LinkedList<Integer>> randomLRUs;
		private Object saveData;
	}
	
	/**
	 * Shows each Answer as a single-line row whose height splits the list's height, with one
	 * shared font size for all rows, and colours rows by whether an answer was chosen and which
	 * one is correct.
	 */
	private class ItemArrayAdapter extends ArrayAdapter<Answer>
	{
		private class ViewHolder
		{
			private TextView answerText;
			
			public ViewHolder(TextView answerText)
			{
				this.answerText = answerText;
			}
			public TextView getAnswerText() {
				return answerText;
			}
		}
		
		/**
		 * maxTextSize is the starting size in sp from a dimension resource; minTextSize is the
		 * smallest size any row has needed so far and only shrinks until clear() resets it.
		 */
		private final float maxTextSize;
		private float minTextSize;
		private LayoutInflater inflater;
		
		/**
		 * Resetting here lets a new question's answers start again from the largest size instead
		 * of keeping the size the previous question shrank to.
		 */
		@Override
		public void clear() {
			minTextSize = maxTextSize;			
			super.clear();
		}
		
		public ItemArrayAdapter(Context context)
		{
			super(context, R.layout.item_answer, R.id.answer_text);
			inflater = LayoutInflater.from(context);
			
			maxTextSize = MainActivity.getDimensionInSp(R.dimen.question_answer_text_max, context);
			minTextSize = maxTextSize;
		}
		
		/**
		 * Lowers the size by 1 sp at a time until the text fits on one line within 95% of the
		 * inner width and 85% of the inner height, then applies and returns it. The do-while
		 * starts at start+1, so the first size tried is startTextSizeSp itself; for example with
		 * start 30 and text that fits only at 27, it tries 30, 29, 28, 27 and returns 27.
		 */
		private float fitTextInView(TextView textView, int width, int height, float startTextSizeSp)
		{
			float maxTextHeight = (height - textView.getPaddingTop() - textView.getPaddingBottom()) * 0.85f;
			int textWidth = (int)((width - textView.getPaddingLeft() - textView.getPaddingRight()) * 0.95f);
			TextPaint textPaint = new TextPaint();
			float textSizeSp = startTextSizeSp+1;
			StaticLayout textLayout;
			do
			{
				textSizeSp--;
				textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, getResources().getDisplayMetrics()));
				textLayout = new StaticLayout(textView.getText(), textPaint,  textWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, true);
			} while (textLayout.getHeight() > maxTextHeight || textLayout.getLineCount() > 1);
			textView.setTextSize(textSizeSp);
			return textSizeSp;
		}

		/**
		 * Applies the shared minimum to every row already in the list; the cast requires each row
		 * view to be a TextView.
		 */
		private void updateTextSizes(ViewGroup parent)
		{
			for (int i=0; i<parent.getChildCount(); i++)
			{
				TextView v = (TextView)parent.getChildAt(i);
				v.setTextSize(minTextSize);
			}
		}
		
		/**
		 * Reuses row views through ViewHolder, sizes the row, then colours it. Rows are laid out
		 * as if there were at least 4 answers: with 800 px of height left after padding and
		 * dividers and 4 rows, each row gets 800 * 0.9 / 4 = 180 px. A smaller fitted size lowers
		 * minTextSize and shrinks every existing row, so all answers end up the same size.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			final Answer item = getItem(position);

			TextView answerText;
			
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.item_answer, null);
				answerText = convertView.findViewById(R.id.answer_text);
				convertView.setTag(new ViewHolder(answerText));
			} 
			else 
			{
				ViewHolder holder = (ViewHolder) convertView.getTag();
				answerText = holder.getAnswerText();
			}
			answerText.setText(item.getAnswer());
			answerText.setSingleLine();
			int visibleItemsCount = Math.max(selectedDrill.getQuestions()[currentQuestion].getAnswers().length, 4);				
			int availableHeight = ((View)parent.getParent()).getHeight()  - answersList.getPaddingTop() -
					 answersList.getPaddingBottom() - answersList.getDividerHeight() * (visibleItemsCount - 1);
			int availableWidth = answersList.getWidth() - answersList.getPaddingLeft() - answersList.getPaddingRight();
			int desiredHeight = (int)(availableHeight * 0.9f / visibleItemsCount);
			
			answerText.setHeight(desiredHeight);
			// Width and height are zero before the list is laid out, so fitting is skipped until
			// real sizes exist.
			if (availableWidth > 0 && desiredHeight > 0)
			{
				float textSize = fitTextInView(answerText, availableWidth, desiredHeight, minTextSize);
				if (textSize < minTextSize)
				{
					minTextSize = textSize;
					updateTextSizes(parent);
				}
			}
			
			// The correct answer is stored as a string and compared with answer IDs, not
			// positions, because positions change when answers are shuffled.
			int correctId = Integer.parseInt(selectedDrill.getQuestions()[currentQuestion].getCorrectAnswer());
			// -1 means no answer chosen yet, so every row gets the default look; after a choice
			// the correct row is highlighted, the chosen wrong row is marked wrong and the rest
			// stay default.
			if (selectedAnswerPosition == -1)
			{
				answerText.setTextColor(Color.WHITE);
				answerText.setBackgroundResource(R.drawable.answer_default);
			}
			else
			{
				int selectedID = answers.get(selectedAnswerPosition).getAnswerID();
				if (item.getAnswerID() == correctId)
				{
					answerText.setTextColor(Color.BLACK);
					answerText.setBackgroundResource(R.drawable.answer_correct);
				}	
				else
				{
					if (item.getAnswerID() == selectedID)
					{
						answerText.setTextColor(Color.WHITE);
						answerText.setBackgroundResource(R.drawable.answer_wrong);
					}
					else
					{
						answerText.setTextColor(Color.WHITE);
						answerText.setBackgroundResource(R.drawable.answer_default);
					}
				}
			}
			// Recorded only when the correct row is drawn, so it holds the position from the
			// latest getView call for that answer.
			if (item.getAnswerID() == correctId)
			{
				correctAnswerViewPosition = position;
			}
			return convertView;
		}
	}

	protected Drill selectedDrill;
	protected int currentQuestion;
	protected List<Answer> answers = new ArrayList<Answer>();
	/**
	 * Index into answers and the adapter of the chosen answer, or -1 while unanswered; onItemClick
	 * sets it and goToNextQuestion resets it.
	 */
	protected int selectedAnswerPosition;
	protected ArrayAdapter<Answer> adapter;
	/**
	 * Orientation seen at creation; onPause compares against it to detect a rotation.
	 */
	protected int currentOrientation;
	protected ListView answersList;
	protected ProgressBar progressBar;
	/**
	 * Count shown by progressBar, whose maximum is the number of questions; raised in
	 * afterAnswerSelected.
	 */
	protected int progress;
	protected int correctAnswerViewPosition;
	protected Animation startAnimation;
	protected Context context;
	protected TextFitTextView resultText;
	protected Sound resultSound;
	protected View mainLayout;
	protected boolean isInstructionDialogGone = false;
	protected ImageButton nextButton;
	protected MediaPlayer player;
	/**
	 * Paths still to play after the current sound; the completion listener set in
	 * afterAnswerSelected polls them in order.
	 */
	private LinkedList<String> soundsToPlay = new LinkedList<String>();
	/**
	 * Sound of the correct answer for the current question, the target of the replay menu item;
	 * null until an answer is chosen.
	 */
	protected String answerSoundPath;
	protected BroadcastReceiver screenReceiver;
	/**
	 * One recent-pick list per key (sound type, mark type or asset folder), filled through getLRU.
	 */
	private HashMap<String, LinkedList<Integer>> randomLRUs = new HashMap<String, LinkedList<Integer>>();
	protected Object saveData;	
	/**
	 * Set by onPause when the orientation changed, so onStop leaves the sound playing into the
	 * next instance.
	 */
	protected boolean continueSound = false;
	
	/**
	 * Builds the screen receiver, which onStart registers and onStop unregisters. Screen off
	 * pauses the player; screen on resumes only when the keyguard is not active, otherwise
	 * playback waits for ACTION_USER_PRESENT after unlocking.
	 */
	public QuestionActivity()
	{
		screenReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				{
					screenOffOrLocked = true;
					pausePlayer();
				}
				else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				{
					// check whether screen is locked or not
					KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					if (!myKM.inKeyguardRestrictedInputMode())
					{
						screenOffOrLocked = false;
						startPlayer();
						return;
					}	
					// assume we just made screen on, BUT if device has lock screen enabled
					// on screen turn on receiver will be called, we could start activity  
					// again (first one will be shown and then lock screen)
				}
				else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
				{
					// handle resume event again
					screenOffOrLocked = false;
					startPlayer();
				}
			}
		};
	}

	/**
	 * Creates the list for a key on first use; the same list instance is returned afterwards, so
	 * changes made by getRandomIncludingLRU persist in randomLRUs.
	 */
	private LinkedList<Integer> getLRU(String key)
	{
		if (randomLRUs.get(key) == null)
			randomLRUs.put(key, new LinkedList<Integer>());
		return randomLRUs.get(key);
	}
	
	/**
	 * Returns a value in 0..maxValue-1 drawn evenly from those not in excludeValues, then appends
	 * it and drops the oldest entry past RANDOM_LRU_MAX_SIZE, so the list is changed in place.
	 * When maxValue does not exceed the list size, exclusions are ignored and any value may come.
	 */
	public static int getRandomIncludingLRU(LinkedList<Integer> excludeValues, int maxValue)
	{
		int resultValue;
		if (maxValue > excludeValues.size())
		{
			// find value which equals j-th free item
			resultValue = new Random().nextInt(maxValue - excludeValues.size());
			LinkedList<Integer> tempExcls = new LinkedList<Integer>(excludeValues);
			Collections.sort(tempExcls);

			Iterator<Integer> itr = tempExcls.iterator();
			while (itr.hasNext() && resultValue >= itr.next())
			{
				resultValue++;
			}
		}
		else
		{
			resultValue = new Random().nextInt(maxValue);
		}
		// offer appends at the tail and remove takes from the head, so the oldest pick is the one
		// dropped.
		excludeValues.offer(resultValue);
		if (excludeValues.size() > QuestionActivity.RANDOM_LRU_MAX_SIZE)
			excludeValues.remove();
		return resultValue;		
	}
	
	
	protected void updateNextButton(NextButtonState state)
	{
		if (state == NextButtonState.DISABLED)
		{
			nextButton.setAlpha(255);
			nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_disable));
		}
		else if (state == NextButtonState.BEFORE_ANSWERS_ACCEPTED)
		{
			nextButton.setAlpha(128);
			nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_enable));
		}
		else if (state == NextButtonState.AFTER_ANSWERS_ACCEPTED)
		{
			nextButton.setAlpha(255);
			nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_enable));			
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_question, menu);
		return true;
	}
	
	/**
	 * The replay item is hidden until the answer sound can be replayed. The menu itself is always
	 * shown: once refused, the action bar would not take it back.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// Both the static flag and a non-null path are required for the replay item to show.
		menu.findItem(R.id.menu_answerSound).setVisible(QuestionActivity.answerSoundAvailable && answerSoundPath != null);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.menu_answerSound:
			// resetWhenDone is true so the player resets after the replay; playSound resets the
			// player first, cutting off any sound still playing.
			playSound(answerSoundPath, true);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	
	/**
	 * Runs on both OK and cancel of the instruction dialog; the flag lets a restored instance skip
	 * straight to the question, and passing true builds a freshly shuffled answer list.
	 */
	protected void beforeInstructionDialogIsGone()
	{
		isInstructionDialogGone = true;
		mainLayout.setVisibility(View.VISIBLE);
		showQuestion(true);
	}
	
	/**
	 * Managed dialogs are created once per id and reused by showDialog, so the text here is built
	 * from the drill's state when each dialog is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{

		switch (id)
		{
		case INSTRUCTION_DIALOG:
			String instruction = selectedDrill.getInstruction().getLocalizedInstruction(getLanguageSuffix());
			DialogInterface.OnClickListener onInstructionDialogClick = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					beforeInstructionDialogIsGone();
				}
			};
			return new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.question_instructionTitle))
					                               .setMessage(instruction)
					                               .setPositiveButton(android.R.string.ok, onInstructionDialogClick)
					                               .setOnCancelListener(new DialogInterface.OnCancelListener()
				                               	   {
											        	   @Override
											        	   public void onCancel(DialogInterface dialog)
											        	   {
											        		   beforeInstructionDialogIsGone();
											        	   }		        		
					                               	   }).create();			
		case FINISHED_DIALOG:
			String message, title;
			
			// In test mode the message shows score/total and the localized description of the mark
			// that goToNextQuestion stores with setTestMark before showing this dialog.
			if (selectedDrill.getMode() == Drill.MODE_TEST)
			{
				String translatedDescription = DrillsActivity.getMarks(this).get(selectedDrill.getTestMark()).getLocalizedDescription(getLanguageSuffix());
				title = getResources().getString(R.string.question_finishedTestTitle);
				message = getResources().getString(R.string.question_finishedTestMessage0) + "\n\n" +
						  getResources().getString(R.string.question_finishedTestMessage1) + " " +
						  selectedDrill.getScore() + "/" + selectedDrill.getQuestions().length + ".\n" +
						  getResources().getString(R.string.question_finishedTestMessage2) + " " +
						  translatedDescription + ".";
			}
			else 
			{
				title = getResources().getString(R.string.question_finishedLearnTitle);
				message = getResources().getString(R.string.question_finishedLearnMessage);
			}
			// OK and cancel both finish the activity, so any way of dismissing the result leaves
			// the screen.
			return new AlertDialog.Builder(context).setTitle(title)
					.setMessage(message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
					
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							finish();
						}					
					}).create();
		// Yes finishes the activity; No has no listener and only dismisses, so the drill
		// continues.
		case CANCEL_DIALOG:
			return new AlertDialog.Builder(context).setTitle(getResources().getString(R.string.question_stopTitle))
					                               .setMessage(getResources().getString(R.string.question_stopMessage))
					                               .setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener()
					                               {
					                            	   @Override
					                            	   public void onClick(DialogInterface dialog, int which)
					                            	   {
					                            		   finish();
					                            	   }
					                               })
						.setNegativeButton(getResources().getString(android.R.string.no), null)
						.create();
		}
		return super.onCreateDialog(id);
	}
	
	/**
	 * Returns false when the smilies preference is off or an asset cannot be listed or opened, and
	 * true otherwise, including for an empty folder where the image is left untouched. Picks go
	 * through the folder's recent-pick list, so an image avoids recent repeats while the folder
	 * has more files than that list remembers.
	 */
	protected boolean showRandomSmileyImage(String smileyPath, ImageView targetImage)
	{
		boolean useSmilies = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("preferences_smilies", true);
		if (!useSmilies)
			return false;
		try
		{
			String[] imageFiles = getAssets().list(smileyPath);
			
			if (imageFiles.length > 0)
			{
				int value = getRandomIncludingLRU(getLRU(smileyPath), imageFiles.length);
				String fileName = smileyPath + "/" + imageFiles[value];
				InputStream is = getAssets().open(fileName);
				Drawable d = Drawable.createFromStream(is, null);
				is.close();
				targetImage.setImageDrawable(d);
				targetImage.setVisibility(View.VISIBLE);
			}
			return true;
		}
		catch (IOException e)
		{
			Log.d("QuestionActivity", "" + e);
			return false;
		}
	}
	
	protected void beforeShowQuestion(boolean generateAnswers)
	{
	}
	
	protected void afterShowQuestion(boolean generateAnswers)
	{
	}
	
	/**
	 * With generateAnswers true, builds a new shuffled copy of the question's answers; with false,
	 * reuses the current list (such as one restored from Save) so its order and
	 * selectedAnswerPosition still match. adapter.clear() also resets the shared text size.
	 */
	protected void showQuestion(boolean generateAnswers)
	{
		beforeShowQuestion(generateAnswers);
		
		adapter.clear();
		if (generateAnswers)
		{
			answers = new ArrayList<Answer>(Arrays.asList(selectedDrill.getQuestions()[currentQuestion].getAnswers()));
			
			// putting correct answer on random position
			Collections.shuffle(answers);
		}
		for(int i = 0; i < answers.size(); i++)
		{
	        adapter.add(answers.get(i));
	    }
		
		// disabling next button, until answer is chosen
		nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_disable));
		nextButton.setClickable(false);
		
		// onItemClick disables the list to block a second tap, so each new question turns it back
		// on.
		answersList.setEnabled(true);
		resultText.setText("");

		afterShowQuestion(generateAnswers);
	}
	
	/**
	 * Called from goToNextQuestion before currentQuestion changes, so an override still sees the
	 * finished question.
	 */
	protected void onNextQuestionAvailable()
	{	
	}
	
	/**
	 * Does nothing while unanswered; otherwise locks the list, shows the result text and enables
	 * the next button. onCreate calls it so a restored, already answered question shows its result
	 * again.
	 */
	protected void updateAnswersUI()
	{
		if (selectedAnswerPosition == -1)
			return;
		
		answersList.setEnabled(false);
		int correctId = Integer.parseInt(selectedDrill.getQuestions()[currentQuestion].getCorrectAnswer());
		updateResultText(adapter.getItem(selectedAnswerPosition).getAnswerID() == correctId);
		
		// enabling next button
		nextButton.setImageDrawable(getResources().getDrawable(R.drawable.next_enable));
		nextButton.setClickable(true);
	}
	
	
	/**
	 * Both branches show the chosen sound's description and differ only in colour; without a sound
	 * the text stays as showQuestion cleared it.
	 */
	protected void updateResultText(boolean correct)
	{
		if (resultSound != null)
		{
			if (correct)
			{
				resultText.setTextColor(Color.GREEN);
				resultText.setText(resultSound.getDescription());
			}
			else
			{
				resultText.setTextColor(Color.RED);
				resultText.setText(resultSound.getDescription());
			}
		}
	}
	
	/**
	 * Resolves a slash-separated path under the app's files directory, e.g. "sounds/a/b.mp3"
	 * becomes filesDir/sounds/a/b.mp3. Returns null if any folder on the way is not a directory or
	 * the final file cannot be opened.
	 */
	protected FileInputStream getResourceFIS(String resourcePath)
	{
		List<String> pathElements = new ArrayList<String>(Arrays.asList(resourcePath.split("/")));
		File currentPathFile = context.getFilesDir();
		for (int i=0; i<pathElements.size()-1; i++)
		{
			currentPathFile = new File(currentPathFile, pathElements.get(i));
			if (!currentPathFile.isDirectory())
				return null;
		}
		try
		{
			return new FileInputStream(new File(currentPathFile, pathElements.get(pathElements.size()-1)));
		}
		catch (Exception e)
		{
			return null;			
		}
	}
	
	/**
	 * IllegalStateException, thrown when the player is in a state that does not allow the call, is
	 * swallowed so screen and lifecycle events never fail on it.
	 */
	private void pausePlayer()
	{
		try
		{
			if (player.isPlaying())
			{
				player.pause();
			}
		}
		catch (IllegalStateException e) 
		{}
	}

	private void startPlayer()
	{
		try
		{
			player.start();
		}
		catch (IllegalStateException e) 
		{}
	}
	
	/**
	 * Looks for "sounds/" + soundPath first among bundled assets, then under the files directory.
	 * Returns false for a null or empty path, a missing file or a setup error; returns true once
	 * playback starts, and also when the silent preference is on, in which case nothing is played.
	 */
	protected boolean playSound(String soundPath, boolean resetWhenDone)
	{
		if (soundPath == null || soundPath.length() == 0)
		{
			return false;
		}
		
		boolean preferencesSilent = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("preferences_silent", false);
		if (!preferencesSilent)
		{
			String assetsPath = "sounds/" + soundPath;
			AssetFileDescriptor fd = null;
			FileInputStream resourceFIS = null;
			try
			{
				fd = getAssets().openFd(assetsPath);
			}
			catch (IOException e1)
			{
				resourceFIS = getResourceFIS(assetsPath);
				if (resourceFIS == null)
				{
					Log.d("playSound", "No such sound found: " + assetsPath);
					return false;
				}
			}
			try 
			{
				// The player accepts a new data source only after reset, which also stops any
				// sound already playing.
				player.reset();
				if (fd != null) 
				{
					player.setDataSource(fd.createInputStream().getFD(), fd.getStartOffset(), fd.getLength());
					fd.close();
				} 
				else
				{
					player.setDataSource(resourceFIS.getFD());
					resourceFIS.close();
				}
				player.prepare();
			}catch(Exception e)
			{
				Log.d("QuestionActivity", "Error:" + e.getMessage());
				return false;
			}		
			player.start();
			// With resetWhenDone false the current completion listener is left in place, which is
			// how the queue in afterAnswerSelected keeps advancing.
			if (resetWhenDone)
			{
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					@Override
					public void onCompletion(MediaPlayer mp)
					{
						player.setOnCompletionListener(null);
						player.reset();
					}
				});
			}
		}
		return true;
	}
	
	/**
	 * Scans the question's own answer array (not the shuffled list) for the answer whose ID equals
	 * the parsed correct answer and returns its sound path, or null if none matches.
	 */
	protected String findAnswerSoundPath()
	{
		Question q = selectedDrill.getQuestions()[currentQuestion];
		for (int i=0; i<q.getAnswers().length; i++)
		{
			int correctAnswerId = Integer.parseInt(q.getCorrectAnswer());
			if (q.getAnswers()[i].getAnswerID() == correctAnswerId)
			{
				return q.getAnswers()[i].getWavePath();
			}
		}
		return null;
	}
	
	/**
	 * Stops playback, drops queued sounds and removes the completion listener, while marking the
	 * answer sound as replayable and refreshing the menu.
	 */
	protected void stopAllSounds()
	{
		answerSoundAvailable = true;
		invalidateOptionsMenu();
		player.reset();
		player.setOnCompletionListener(null);
		soundsToPlay.clear();
		
	}
	
	// called after user selects an answer
	protected void afterAnswerSelected(boolean correct)
	{
		Sound funnySound;
		
		if (correct)
		{
			progress++;
			progressBar.setProgress(progress);
			selectedDrill.markQuestionAsCompleted(currentQuestion, true);
			funnySound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("funny_good", getLRU("funny_good"));
			resultSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("good", getLRU("good"), selectedDrill.getDifficulty());
			if (resultSound == null)
			{
				resultSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("good", getLRU("good"));
			}
		}
		else
		{
			if (selectedDrill.getMode() == Drill.MODE_TEST)
			{
				progress++;
				progressBar.setProgress(progress);
				selectedDrill.markQuestionAsCompleted(currentQuestion, false);
			}
			funnySound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("funny_wrong", getLRU("funny_wrong"));
			resultSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("wrong", getLRU("wrong"), selectedDrill.getDifficulty());
			if (resultSound == null)
			{
				resultSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("wrong", getLRU("wrong"));
			}
		}
		
		// Preference defaults: funny sounds off, comments and pronunciation on; the queue order is
		// funny, then comment, then the correct answer's sound.
		boolean preferencesFunny = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("preferences_funny", false);
		boolean preferencesComments = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("preferences_comments", true);
		boolean preferencesPronunciation = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("preferences_pronunciation", true);

		if (preferencesFunny && funnySound != null)
		{
			soundsToPlay.add(funnySound.getPath());
		}
		if (preferencesComments && resultSound != null)
		{
			soundsToPlay.add(resultSound.getPath());
		}
		answerSoundPath = findAnswerSoundPath();
		if (preferencesPronunciation && answerSoundPath != null)
		{
			soundsToPlay.add(answerSoundPath);
		}
		// With nothing to play, no completion will fire to enable replay, so the menu is updated
		// here instead.
		if (soundsToPlay.size() == 0 && answerSoundPath != null)
		{
			answerSoundAvailable = true;
			invalidateOptionsMenu();
		}
			
		// Set before the first sound starts, so each completion plays the next queued path,
		// skipping those that fail to start. An empty queue enables replay and resets the player.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				boolean playing = false;
				while (!playing && !soundsToPlay.isEmpty())
				{
					playing = playSound(soundsToPlay.poll(), false);
				}
				if (!playing)
				{
					answerSoundAvailable = true;
					invalidateOptionsMenu();
					player.setOnCompletionListener(null);
					player.reset();
				}
			}
		});
		// Starts the first queued path that plays, discarding any that fail; later paths wait for
		// the completion listener above.
		while(!soundsToPlay.isEmpty() && !playSound(soundsToPlay.poll(), false))
			;
	}

	protected void initUI()
	{
		resultText.setMaxSize(MainActivity.getDimensionInSp(R.dimen.question_result_text_max, this));
	}
	
	/**
	 * Fades in over 1 s, stays visible 200 ms, then fades out over 1 s from 1200 ms, 2.2 s in all.
	 * Without fillAfter the view returns to full opacity when the set ends, so the listener hides
	 * it.
	 */
	protected Animation getSpeakerStartAnimation(final View speakerAnimation)
	{
		AnimationSet animation = new AnimationSet(false);

		Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
		fadeInAnimation.setDuration(1000);
		Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
		fadeOutAnimation.setDuration(1000);
		fadeOutAnimation.setStartOffset(1200);
		
		animation.addAnimation(fadeInAnimation);
		animation.addAnimation(fadeOutAnimation);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation){}		
			@Override
			public void onAnimationRepeat(Animation animation){}		
			@Override
			public void onAnimationEnd(Animation animation)
			{
				speakerAnimation.setVisibility(View.INVISIBLE);
			}
		});
		return animation;
	}
	
	/**
	 * Must run before handleRetainedData, since showQuestion needs the adapter created here. On
	 * tap, invalidateViews redraws rows so getView colours them, and afterAnswerSelected must
	 * precede updateAnswersUI because the result text reads the resultSound chosen there.
	 */
	protected void prepareAnswersList()
	{
		selectedDrill.decompressAnswers();
		answersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{	
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				answersList.setEnabled(false);
				selectedAnswerPosition = position;
				int correctId = Integer.parseInt(selectedDrill.getQuestions()[currentQuestion].getCorrectAnswer());
		
				answersList.invalidateViews();
				
				boolean isAnswerCorrect = adapter.getItem(selectedAnswerPosition).getAnswerID() == correctId;

				// do other stuff
				afterAnswerSelected(isAnswerCorrect);
				// update UI based on results, enabling next 
				updateAnswersUI();
			}
		});
		
		// Returning false leaves every touch unconsumed, so item clicks still arrive.
		answersList.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent)
			{
				return false;
			}
		});

	    adapter = new ItemArrayAdapter(context);
	    answersList.setAdapter(adapter);
	}
	
	/**
	 * Turns the score into a mark: the threshold starts at the drill type's mark info and rises by
	 * (100 - start) / (marks - 3), adding one per threshold reached. Example: 7 of 10 is 70%; with
	 * start 50 and 7 marks the step is 12.5; 70 passes 50 and 62.5 but not 75, giving mark 3. A
	 * perfect score passes 50 through 100 and gives 6.
	 */
	private int calcTestMark()
	{
		float scorePercent = selectedDrill.getScore() * 100.0f / selectedDrill.getQuestions().length;
		
		float currentMarkThreshold = Float.valueOf(DrillsActivity.getTypes(this).get(selectedDrill.getTypeName()).getMarkInfo());
		float percentPerMark = (100.0f - currentMarkThreshold) / (DrillsActivity.getMarks(this).size() - 3);
		
		int mark = 1;
		while(scorePercent >= currentMarkThreshold)
		{
			currentMarkThreshold += percentPerMark;
			mark++;
		}

		return mark;
	}
	
	/**
	 * Clears queued sounds and replay state first, so nothing from the old question leaks into the
	 * next. An index of -1 ends the drill: completion and any test mark are saved before
	 * FINISHED_DIALOG is shown because its message reads the mark, then a mark-specific or
	 * drill-end sound plays.
	 */
	protected void goToNextQuestion()
	{
		soundsToPlay.clear();
		answerSoundPath = null;
		int markValue = 0;
		QuestionActivity.answerSoundAvailable = false;
		invalidateOptionsMenu();
		int nextQuestion = selectedDrill.getRandomWrongAnsweredQuestion();
		if (nextQuestion != -1)
		{
			onNextQuestionAvailable();
			currentQuestion = nextQuestion;
			selectedAnswerPosition = -1;
			resultSound = null;
			player.reset();
			showQuestion(true);
		}
		else
		{
			MainActivity.getDBHelper(context).getDBSelect().markDrillAsCompleted(selectedDrill.getDrillID());
			selectedDrill.setCompleted();
			if (selectedDrill.getMode() == Drill.MODE_TEST)
			{
				markValue = calcTestMark();
				MainActivity.getDBHelper(context).getDBSelect().setTestMark(selectedDrill.getDrillID(), markValue);
				selectedDrill.setTestMark(markValue);
			}
			showDialog(FINISHED_DIALOG);
			
			if (selectedDrill.getMode() == Drill.MODE_TEST)
			{
				String markString = "mark_" + markValue;
				Sound markSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType(markString, getLRU(markString));
				if (markSound != null)
					playSound(markSound.getPath(), true);
			}
			else
			{
				Sound drillEndSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("drillEnd", getLRU("drillEnd"));
				if (drillEndSound != null)
					playSound(drillEndSound.getPath(), true);
			}
		}
	}
	
	/**
	 * The button stays unclickable until updateAnswersUI enables it after the next answer,
	 * blocking double taps.
	 */
	protected void prepareNextButton()
	{
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// disabling next button until everything is ready again
				nextButton.setClickable(false);
				goToNextQuestion();
			}
		});
	}

	/**
	 * A retained Save reuses its drill with questions already loaded. Otherwise the id and mode
	 * come from the intent extras; if either is missing (-1), the drill comes from DrillsActivity
	 * without setting a mode. The questions are then loaded from the database.
	 */
	protected void restoreSelectedDrill(Object previousRetainedData)
	{
		if (previousRetainedData != null)
		{
			Save savedData = (Save) previousRetainedData;
			selectedDrill = savedData.selectedDrill;
		}
		else
		{
			Bundle b = getIntent().getExtras();
			int drillID = b.getInt("SELECTED_DRILL_ID", -1);
			int mode = b.getInt("SELECTED_DRILL_MODE", -1);
			if (drillID == -1 || mode == -1)
			{
				Log.d("QuestionActivity", "Cannot obtain selected drill info from extras");
				selectedDrill = DrillsActivity.getSelectedDrill();
			}
			else
			{
				selectedDrill = MainActivity.getDBHelper(this).getDBSelect().getDrill(drillID);
				selectedDrill.setMode(mode);
			}
			selectedDrill.setQuestions(MainActivity.getDBHelper(this).getDBSelect().getQuestionsFromDrill(selectedDrill.getDrillID()));
		}
	}
	
	/**
	 * Restores every Save field; a fresh MediaPlayer is made if none was saved. If the instruction
	 * dialog was already dismissed, the question is shown without reshuffling; otherwise the
	 * layout stays hidden. A fresh start picks the first question, hides the layout behind the
	 * instruction dialog and plays its sound.
	 */
	protected void handleRetainedData(Object previousRetainedData)
	{
		if (previousRetainedData != null)
		{
			// Restore the previous state.
			Save savedData = (Save) previousRetainedData;

			selectedDrill = savedData.selectedDrill;
			currentQuestion = savedData.currentQuestion;
			answers = savedData.answers;
			selectedAnswerPosition = savedData.selectedAnswerPosition;
			progress = savedData.progress;
			isInstructionDialogGone = savedData.isInstructionDialogGone;
			resultSound = savedData.resultSound;
			
			player = savedData.player;
			if (player == null)
				player = new MediaPlayer();
			
			soundsToPlay = savedData.soundsToPlay;
			answerSoundPath = savedData.answerSoundPath;
			randomLRUs = savedData.randomLRUs;
			this.saveData = savedData.saveData;
			if (isInstructionDialogGone)
			{
				showQuestion(false);
			}
			else
			{
				mainLayout.setVisibility(View.INVISIBLE);
			}
		}
		else
		{	
			currentQuestion = selectedDrill.getRandomWrongAnsweredQuestion();
			selectedAnswerPosition = -1;
			player = new MediaPlayer();
			answerSoundAvailable = false;
			progress = 0;
			mainLayout.setVisibility(View.INVISIBLE);
			showDialog(INSTRUCTION_DIALOG);					
			playSound(selectedDrill.getInstruction().getWavePath(), true);
		}
	}
	
	/**
	 * Without super, the activity puts none of its default state in the bundle; state that crosses
	 * configuration changes goes through onRetainNonConfigurationInstance.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // intentionally skips the default state saving
    }
	
    /**
     * Order matters: the drill must be resolved before prepareAnswersList uses it, the adapter
     * must exist before handleRetainedData may call showQuestion, and the progress bar is set last
     * so it shows restored progress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

    	currentOrientation = getResources().getConfiguration().orientation;
    	initUI();

		Object previousRetainedData = getLastNonConfigurationInstance();
    	restoreSelectedDrill(previousRetainedData);
    	prepareAnswersList();
    	prepareNextButton();
		handleRetainedData(previousRetainedData);
		updateAnswersUI();
		
		progressBar.setMax(selectedDrill.getQuestions().length);
		progressBar.setProgress(progress);
    }
    
    
    /**
     * The player is released only when finishing; on a configuration change it stays alive because
     * Save hands it to the next instance.
     */
    @Override
    protected void onDestroy()
    {
    	if (isFinishing())
    	{
    		player.release();
    		player = null;
    	}
    	super.onDestroy();
    }
    

    /**
     * Registration here pairs with unregisterReceiver in onStop, so the receiver is active only
     * while the screen is visible.
     */
    @Override
    protected void onStart()
    {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		registerReceiver(screenReceiver, filter);
    	super.onStart();
    }
    
    
    /**
     * continueSound, set by onPause on rotation, keeps the sound running across the recreation.
     */
    @Override
    protected void onStop()
    {
    	super.onStop();
    	if (!continueSound)
    		pausePlayer();
    	unregisterReceiver(screenReceiver);
    }
    
    
    /**
     * startPlayer ignores the IllegalStateException thrown when the player is idle or reset.
     */
    @Override
    protected void onResume()
    {
    	super.onResume();
		if (!screenOffOrLocked)
		{
			startPlayer();
		}
    }
    
    
    @Override
    protected void onPause()
    {
    	/*
    	 * to prevent sound from being discontinued when orientation is changed
    	 * orientation changes are detected by comparing with the orientation
    	 * seen at creation
    	 */
    	if (currentOrientation != getResources().getConfiguration().orientation) 
    	{
    		continueSound = true;
    	}
    	super.onPause();
    }
    
	/**
	 * super is not called, so Back only asks for confirmation through CANCEL_DIALOG while a
	 * drill-stop sound plays.
	 */
	@Override
	public void onBackPressed()
	{
		showDialog(CANCEL_DIALOG);
		Sound drillStopSound = MainActivity.getDBHelper(context).getDBSelect().getRandomSoundOfType("drillStop", getLRU("drillStop"));
		if (drillStopSound != null)
			playSound(drillStopSound.getPath(), true);
	}
	
	/**
	 * Everything is passed by reference, so the next instance continues with the same player,
	 * sound queue and recent-pick lists.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Keep state small!
		Save save = new Save();
		save.currentQuestion = currentQuestion;
		save.selectedDrill = selectedDrill;
		save.answers = answers;
		save.selectedAnswerPosition = selectedAnswerPosition;
		save.progress = progress;
		save.isInstructionDialogGone = isInstructionDialogGone;
		save.resultSound = resultSound;
		save.player = player;
		save.soundsToPlay = soundsToPlay;
		save.answerSoundPath = answerSoundPath;
		save.randomLRUs = randomLRUs;
		save.saveData = saveData;
		return save;
	}
    
}
