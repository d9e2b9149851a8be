/*
 * Lock screen music panel with previous, play/pause and next buttons and a title line, driven by a
 * shared MediaButtonHelper. At construction it checks whether music is active, registering the
 * helper and reading its track list if so, and otherwise hides itself; inflation then fills in the
 * title and play icon from that state. Button clicks send media key events through the helper and
 * copy the new icon and title onto an optional LockScreenLayout given through setCellLayout.
 * minimize and restore animate the panel between its full form and a shrunk form, handing display
 * over to that cell layout and back.
 */
package com.norvaria.headlines.ztui.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvaria.headlines.R;
import com.norvaria.headlines.utils.LockerUtils;
import com.norvaria.headlines.utils.MediaButtonHelper;

import java.util.List;

public class MusicLayout extends RelativeLayout implements View.OnClickListener {
	private Context context;
	private ImageButton prevButton;
	private ImageButton nextButton;
	private ImageButton playButton;
	private TextView titleView;
	private boolean minimized;
	private LinearLayout musicContainer;
	private LockScreenLayout cellLayout;
	private MediaButtonHelper musicController;
	private String playingText = "";
	private String pauseText = "";
	/**
	 * Field initializers run after the super constructor, so getResources already has a context
	 * here.
	 */
	private int bottomMargin = (int) this.getResources().getDimension(R.dimen.lockscreen_music_marginbottom);

	public MusicLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		musicController = MediaButtonHelper.getInstance(this.context);
		playingText = this.context.getResources().getText(
				R.string.music_playing).toString();
		pauseText = this.context.getResources().getText(R.string.music_pause)
				.toString();
		// The helper is registered and the track list read only when music is already active;
		// otherwise trackInfo stays null and the panel starts GONE.
		if (musicController.isMusicActive()) {
			musicController.register();
			trackInfo = musicController.getListenerPackages();
			setVisibility(View.VISIBLE);
		} else {
			setVisibility(View.GONE);
		}

	}

	public MusicLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Filled only in the constructor; wherever a title is built from it, entries 1 and 0 feed
	 * formatTitle.
	 */
	private List<String> trackInfo;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Children exist only after inflation, so they are looked up here; trackInfo from the
		// constructor then decides the first title.
		musicContainer = this.findViewById(R.id.ll_music_big);
		titleView = this.findViewById(R.id.tv_music_title_big);
		prevButton = this.findViewById(R.id.btn_music_prev_big);
		playButton = this.findViewById(R.id.btn_music_play_big);
		nextButton = this.findViewById(R.id.btn_music_next_big);
		prevButton.setOnClickListener(this);
		playButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		if (musicController.isMusicActive()) {
			playButton.setImageResource(R.drawable.music_pause_big);
			// Index 1 (the track) is passed as the album and index 0 as the artist.
			if (null != trackInfo && (trackInfo.size() > 1)) {
				titleView.setText(formatTitle(trackInfo.get(1), trackInfo.get(0)));
			} else {
				titleView.setText(playingText);
			}

		} else {
			playButton.setImageResource(R.drawable.music_play_big);
		}
	}
	
	public void setCellLayout(LockScreenLayout cellLayout) {
		this.cellLayout = cellLayout;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(musicController != null) {
			musicController.unregister();
		}
	}
	
	/**
	 * Static, so the 800 ms click throttle is shared by every MusicLayout instance rather than
	 * kept per view.
	 */
	private static long lastClickTime;
	@Override
	public void onClick(View v) {
		if(isRapidClick()) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.btn_music_play_big:
			// The state is read before the toggle key is sent, so active music means this click
			// pauses: the icon switches to play and, without listener permission, the title falls
			// back to the generic paused text.
			if(musicController.isMusicActive()){
				if(!LockerUtils.hasListenerPermission(context)) {
					if(cellLayout != null){
						cellLayout.setMusicTitle(pauseText);
					}
					titleView.setText(pauseText);
				}
				playButton.setImageResource(R.drawable.music_play_big);
				if(cellLayout != null) {
					cellLayout.setMusicPlayResource(R.drawable.music_play_small);
				}
			} else {
				if(!LockerUtils.hasListenerPermission(context)) {
					if(cellLayout != null){
						cellLayout.setMusicTitle(playingText);
					}
					titleView.setText(playingText);
				}
				playButton.setImageResource(R.drawable.music_pause_big);
				if(cellLayout != null) {
					cellLayout.setMusicPlayResource(R.drawable.music_pause_small);
				}
			}
			musicController.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
			break;
		// Skipping a track always shows the pause icon, treating playback as running afterwards.
		case R.id.btn_music_prev_big:
			musicController.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
			playButton.setImageResource(R.drawable.music_pause_big);
			if(cellLayout != null) {
				cellLayout.setMusicPlayResource(R.drawable.music_pause_small);
			}
			break;
		case R.id.btn_music_next_big:
			musicController.dispatchMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
			playButton.setImageResource(R.drawable.music_pause_big);
			if(cellLayout != null) {
				cellLayout.setMusicPlayResource(R.drawable.music_pause_small);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * performClick goes through onClick, so these calls face the same rapid-click throttle as
	 * taps.
	 */
	public void clickPrev() {
		prevButton.performClick();
	}
	
	public void clickNext() {
		nextButton.performClick();
	}
	
	public void clickPlay() {
		playButton.performClick();
	}
	
	public boolean isPlaying() {
		// Returns false when there is no helper; otherwise it asks the helper, not the icon state.
		return musicController != null ? musicController.isMusicActive() : false;
	}

	/**
	 * Runs only while minimized is false and sets it true; restore() undoes it only when true.
	 * Repeated calls therefore never stack animations.
	 */
	public void minimize(int listHeight) {
		if (!minimized) {
			minimized = true;
			// The same margin is subtracted in restore(), so the two translations mirror. For
			// example, listHeight 400 and margin 40 move the panel up by 360.
			listHeight = listHeight - bottomMargin;
			ObjectAnimator translationYOa = ObjectAnimator.ofFloat(this,
					"translationY", 0, -listHeight);
			// getRight minus getWidth equals the container's left edge, so the container slides
			// right by that much while shrinking to 75%.
			ObjectAnimator translationXOa = ObjectAnimator.ofFloat(
					musicContainer, "translationX", 0, musicContainer.getRight()
							- musicContainer.getWidth());
			ObjectAnimator containerScaleX = ObjectAnimator.ofFloat(
					musicContainer, "scaleX", 1f, 0.75f);
			ObjectAnimator containerScaleY = ObjectAnimator.ofFloat(
					musicContainer, "scaleY", 1f, 0.75f);
			// The title moves by its left minus its width; left 20 and width 300 move it 280 to
			// the left.
			ObjectAnimator titleViewTranslationX = ObjectAnimator.ofFloat(
					titleView, "translationX", 0,
					titleView.getLeft() - titleView.getWidth());
			ObjectAnimator titleViewScaleX = ObjectAnimator.ofFloat(titleView,
					"scaleX", 1f, 0.75f);
			ObjectAnimator titleViewScaleY = ObjectAnimator.ofFloat(titleView,
					"scaleY", 1f, 0.75f);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(translationYOa, titleViewTranslationX,
					titleViewScaleX, titleViewScaleY, translationXOa,
					containerScaleX, containerScaleY);
			animatorSet.setDuration(300);
			animatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// The full container is hidden as soon as the animation starts; the small cell
					// version appears only at the end, once the title is hidden.
					musicContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					titleView.setVisibility(View.GONE);
					if(cellLayout != null){
						cellLayout.setMusicVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			animatorSet.start();
		}
	}
	
	/**
	 * Copies the playing state and track title onto the cell layout using the same rules as
	 * onFinishInflate; does nothing until setCellLayout has been called.
	 */
	public void syncCellMusic() {
		if(cellLayout != null){
			if(musicController.isMusicActive()){
				cellLayout.setMusicPlayResource(R.drawable.music_pause_small);
				if (null != trackInfo && (trackInfo.size() > 1)) {
					cellLayout.setMusicTitle(formatTitle(trackInfo.get(1), trackInfo.get(0)));
				}  else { 
					cellLayout.setMusicTitle(playingText);
				}
			} else {
				cellLayout.setMusicPlayResource(R.drawable.music_play_small);
			}
		}
	}

	/**
	 * Reverses minimize with the same offsets. The vertical move starts at -(listHeight - margin),
	 * so passing the height used for minimize avoids a jump.
	 */
	public void restore(int listHeight) {
		if (minimized) {
			minimized = false;
			listHeight = listHeight - bottomMargin;
			ObjectAnimator translationYOa = ObjectAnimator.ofFloat(this,
					"translationY", -listHeight, 0);
			ObjectAnimator translationXOa = ObjectAnimator.ofFloat(
					musicContainer, "translationX", musicContainer.getRight()
							- musicContainer.getWidth(), 0);
			ObjectAnimator containerScaleX = ObjectAnimator.ofFloat(
					musicContainer, "scaleX", 0.75f, 1f);
			ObjectAnimator containerScaleY = ObjectAnimator.ofFloat(
					musicContainer, "scaleY", 0.75f, 1f);
			ObjectAnimator titleViewTranslationX = ObjectAnimator.ofFloat(
					titleView, "translationX",
					titleView.getLeft() - titleView.getWidth(), 0);
			ObjectAnimator titleViewScaleX = ObjectAnimator.ofFloat(titleView,
					"scaleX", 0.75f, 1f);
			ObjectAnimator titleViewScaleY = ObjectAnimator.ofFloat(titleView,
					"scaleY", 0.75f, 1f);
			AnimatorSet animatorSet = new AnimatorSet();
			animatorSet.playTogether(translationYOa, titleViewTranslationX,
					titleViewScaleX, titleViewScaleY, translationXOa,
					containerScaleX, containerScaleY);
			animatorSet.setDuration(300);
			animatorSet.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
					// The cell layout is hidden and the title shown at the start; the full
					// container comes back only when the animation ends.
					if(cellLayout != null){
						cellLayout.setMusicVisibility(View.INVISIBLE);
					}
					titleView.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					musicContainer.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}
			});
			animatorSet.start();
		}
	}
	
	// Ignores clicks arriving less than 800 ms after the last accepted one
	private boolean isRapidClick(){
		long currentTime = System.currentTimeMillis();
		long time = currentTime - lastClickTime;
		// Gaps of zero or less, as after the clock is set back, are accepted. Example: with a
		// click accepted at 1000 ms, one at 1500 gives 500 and is dropped without updating
		// lastClickTime, and one at 1900 gives 900 and is accepted.
		if (0 < time && time < 800) {
			return true;
		}
		lastClickTime = currentTime;
		return false;
	}

	/**
	 * Joins with a hyphen when both parts are present, otherwise returns whichever one is
	 * non-empty: ("Song", "Band") gives "Song-Band" and ("", "Band") gives "Band". When both are
	 * empty the result is album.
	 */
	private String formatTitle(String album, String artist) {
		String title = album + "-" + artist;
		title = TextUtils.isEmpty(album) ? artist : title;
		title = TextUtils.isEmpty(artist) ? album : title;
		return title;
	}

	public void setTitleText(String album, String artist) {
		// titleView is null until onFinishInflate runs, so calls before then are ignored.
		if(titleView == null) {
			return;
		}
		// When both parts are empty the playing text is shown instead of an empty title.
		if (TextUtils.isEmpty(album) && TextUtils.isEmpty(artist)) {
			titleView.setText(playingText);
		} else {
			titleView.setText(formatTitle(album, artist));
		}
	}
	
	public void setPlaying(boolean value) {
		// Ignored before inflation; true shows the pause icon and false the play icon.
		if(playButton == null) {
			return;
		}
		if(value) {
			playButton.setImageResource(R.drawable.music_pause_big);
		} else {
			playButton.setImageResource(R.drawable.music_play_big);
		}
	}
}
