/*
 * Shows the user's favorite verses in a list, fed by a cursor loader, and lets each row be opened,
 * shared, copied, noted, unfavorited or color-marked. onCreate builds the list, a header, a
 * covering loading overlay and a cursor adapter that starts with no cursor; onLoadFinished later
 * hides the overlay and hands the adapter the favorites cursor. The adapter turns raw column
 * values (book number, chapter, mark) into display text and row colors, and the click and
 * context-menu handlers read those same row views back. Marking with a color goes through
 * showColorPicker, which saves the verse id and row position to preferences, and then
 * onColorClick, which reads them back. Every change to a favorite or mark restarts loader 112 so
 * the list is queried again.
 */
package norvizo.study.bible.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * Lists favorite verses from HundredSpoke.favsUri through loader 112. Each row can open its
 * verse, show a context menu, or change its mark color.
 */
public class FavoritesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both context and owner are set to this activity in onCreate; they exist so anonymous
	 * listeners can reach it without qualifying this.
	 */
	public Context context;
	private AppCompatActivity owner;

	// Helper classes
	private NoteDialog notes = new NoteDialog(this);
	private final Analytics tracker = Analytics.INSTANCE;
	private final AppSettingsHelper settingsHelper = AppSettingsHelper.INSTANCE;

	/**
	 * Resolved from color resources in onCreate. whiteColor doubles as the "unmarked" background,
	 * which onCreateContextMenu compares against to pick the mark item's title.
	 */
	private int whiteColor, markColor;
	private float verseTextSizeSp, bookTextSizeSp;
	private ListView versesList;
	private VerseCursorAdapter adapter;
	/**
	 * These are reassigned on every getView call, so after binding they hold the views of the last
	 * row bound, not of any particular row; click handlers look views up from the clicked row
	 * instead.
	 */
	private TextView verIdView, verseText, verseNumView, chapterView, bookView, markView, bookIdView, toolbarTitle;
	private SharedPreferences prefs;
	private RelativeLayout loadingOverlay;
	private BottomSheetDialog colorDialog;
	private String language;

	private BibleDatabase store;

	/**
	 * Font size from preferences; 0 (the default when unset) leaves the layout's own text sizes in
	 * place.
	 */
	private int fontSize;

	/**
	 * Column names are matched by position with viewIds: column i is bound into view i, so "libro"
	 * (the book number) lands in ver_book and "mark" in ver_mark. Both arrays must keep the same
	 * order and length.
	 */
	String[] projection = new String[] {
			"_id",
			"texto",
			"numero",
			"capitulo",
			"libro",
			"mark"
	};

	/**
	 * book_id is not bound here; getView copies the raw book number into it before ver_book is
	 * overwritten with the book name.
	 */
	int[] viewIds = new int[] {
			R.id.ver_id,
			R.id.ver_texto,
			R.id.ver_num,
			R.id.ver_chap,
			R.id.ver_book,
			R.id.ver_mark
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publicans_sanctified);

        context = this;
        owner = this;

		// Setup Window
		settingsHelper.setupWindow(this, getWindow());

		// Setting up toolbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			View view = LayoutInflater.from(this).inflate(R.layout.maketh_ellasar, null);
			toolbarTitle = view.findViewById(R.id.toolbar_title);

			actionBar.setCustomView(view);
			actionBar.setDisplayShowCustomEnabled(true);
		}

		// Track Screen
		if (tracker != null) {
			tracker.trackScreen(FavoritesActivity.this, "Favorites");
		}

		toolbarTitle.setText(getResources().getString(R.string.favorites));

		prefs = this.getSharedPreferences("BiblePreferences", MODE_PRIVATE);

		language = settingsHelper.getLanguage(context);

		// Read once here, so a size changed elsewhere takes effect only when this activity is
		// created again.
		fontSize = prefs.getInt("fontSize", 0);

		// Start query
		LoaderManager.getInstance(this).initLoader(112, null, this);

        // Setting colors
        whiteColor = getResources().getColor(R.color.colorWhite);
        // Used in getView when a row's stored mark is exactly 1.
        markColor = getResources().getColor(R.color.colorMark);

		// Open database
		store = new BibleDatabase(this);
		// The adapter's getView and the click and menu handlers all query store, so it stays open
		// until onDestroy.
		store.open();


		// List View
        versesList = findViewById(R.id.versiculosList);

		// Loading Overlay
		loadingOverlay = new RelativeLayout(this);
		loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));
        ProgressBar loadingIndicator = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        loadingIndicator.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingIndicator.setIndeterminate(true);
        // The spinner serves as the list's empty view while no rows are bound; it is then placed
        // inside the overlay below.
        versesList.setEmptyView(loadingIndicator);

		// A fixed 100 by 100 pixel box, centered in the overlay.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(100, 100);
		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingOverlay.addView(loadingIndicator, params1);

		ViewGroup contentView = findViewById(android.R.id.content);
		// The overlay is added on top of the whole content view, covering the list until
		// onLoadFinished makes it invisible.
		contentView.addView(loadingOverlay);

        // Header View
        TextView header = new TextView(this);
        header.setText(getResources().getString(R.string.favorites));
        header.setTextSize(34);
		header.setTextColor(getResources().getColor(R.color.colorPrimary));
		header.setPadding(settingsHelper.dpToPx(context,15), settingsHelper.dpToPx(context,15), 0, settingsHelper.dpToPx(context,15));
        header.setGravity(Gravity.START);

		// A freshly created TextView has no layout params yet, so in practice the else branch
		// supplies them. A ListView header needs AbsListView.LayoutParams.
		AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) header.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = AbsListView.LayoutParams.MATCH_PARENT;
			layoutParams.height = AbsListView.LayoutParams.WRAP_CONTENT;
		} else {
			layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
		}
		header.setLayoutParams(layoutParams);
		// The header is added as not selectable, and it counts as list position 0, so verse rows
		// start at position 1 in list positions such as the context menu's info.position.
		versesList.addHeaderView(header, null, false);

		// Starts with a null cursor and flags 0; rows appear only after onLoadFinished swaps in
		// the loader's cursor.
		adapter = new VerseCursorAdapter(
				this,
				R.layout.righteous_commandments,
				null,
				projection,
				viewIds,
				0
		) {
			@Override
			public View getView (int position, View convertView, ViewGroup parent) {
				// The superclass binds the cursor columns into the row's text views; everything
				// below reads those raw values back and rewrites them for display.
				View v = super.getView(position, convertView, parent);

                verIdView = v.findViewById(R.id.ver_id);
                verseText = v.findViewById(R.id.ver_texto);
                verseNumView = v.findViewById(R.id.ver_num);
				markView = v.findViewById(R.id.ver_mark);
				chapterView = v.findViewById(R.id.ver_chap);
				bookView = v.findViewById(R.id.ver_book);
				bookIdView = v.findViewById(R.id.book_id);
				ImageView moreBt = v.findViewById(R.id.ver_menu);

				// At this point ver_book still holds the numeric "libro" value, which is needed to
				// look up the book name.
				int verBookInt = Integer.parseInt(bookView.getText().toString());
				String versBookString = store.getBookName(verBookInt);
				String chapInt = chapterView.getText().toString();
				String bookString = settingsHelper.localize(versBookString, language);
				String verseTextWithTags = settingsHelper.localize(String.valueOf(verseText.getText()), language);
				String markVerse = String.valueOf(markView.getText());

				// Must run before ver_book is replaced with the localized name, because the row
				// click handler parses book_id to get the book number back.
				bookIdView.setText(bookView.getText().toString());
				verseText.setText(Html.fromHtml(verseTextWithTags));
				bookView.setText(bookString);

				// The colon lets the share text read naturally: book "Genesis", chapter "3" and
				// number "16" join to "Genesis 3:16". The click handler strips the colon again
				// with stripNonDigits.
				chapterView.setText(chapInt+":");

				// A mark value of "0" means unmarked and gives a white row. A value of 1 maps to
				// markColor. Any other value is taken as a stored ARGB color int (setMark
				// writes color ints), so negative values such as -16776961 parse normally.
				int markVerseInt = Integer.parseInt(markVerse);

				if (markVerseInt == 1) {
					markVerseInt = markColor;
				}

				// A mark of "0" gives whiteColor. A mark of "1" gives markColor. Any other value
				// is used directly as the color, and onCreateContextMenu later reads this color
				// back from the row's ColorDrawable.
				v.setBackgroundColor( ( markVerse.equals("0") ) ? whiteColor : markVerseInt );

				// Getting font sizes.
				verseTextSizeSp = verseText.getTextSize() / getResources().getDisplayMetrics().scaledDensity;
				bookTextSizeSp = bookView.getTextSize() / getResources().getDisplayMetrics().scaledDensity;

				// TextView.setTextSize(float) takes sp, so a stored size of 16 gives 18 sp for
				// book, chapter and verse number and 16 sp for the verse text.
				if (fontSize > 0) {
					bookView.setTextSize(fontSize + 2);
					chapterView.setTextSize(fontSize + 2);
					verseNumView.setTextSize(fontSize + 2);
					verseText.setTextSize(fontSize);
				}

				 // The listener reads from the clicked row's own views (this v shadows the outer
				 // one), not from the shared fields, which may point at another row by click time.
				 v.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {

		                	TextView verNum = v.findViewById(R.id.ver_num);
		                	TextView verBookId = v.findViewById(R.id.ver_book);
		                	TextView verChapId = v.findViewById(R.id.ver_chap);
		                	TextView verBookShort = v.findViewById(R.id.book_id);

		                	String verBook = verBookId.getText().toString();
		                	final int verChap = Integer.parseInt(settingsHelper.stripNonDigits(verChapId.getText().toString()));
		                	final int verBookInt = Integer.parseInt(verBookShort.getText().toString());
		                	final int verNumInt = Integer.parseInt(verNum.getText().toString());
							// The chapter count of the book is passed to openVerse together with
							// the book name, chapter, book number and verse number.
							final int bookSize = store.getChapterCount(verBookInt);

		                    settingsHelper.openVerse(context, verBook, verChap, verBookInt, verNumInt, bookSize, 0);
		                }
		           });

		           moreBt.setOnClickListener(new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                    // The row's menu button opens the same context menu handled by
		                    // onCreateContextMenu and onContextItemSelected.
		                    openContextMenu(v);
		                }
		           });

				return v;

			}

		};

		// Registering the list lets a long press on a row build a menu whose menuInfo is an
		// AdapterContextMenuInfo for that row.
		registerForContextMenu(versesList);

		versesList.setAdapter(adapter);
		versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {

				RelativeLayout verHolder = view.findViewById(R.id.ver_holder);
				TextView verIdText = verHolder.findViewById(R.id.ver_id);

				view.setSelected(true);
				// Tapping a row marks it selected and queries the favorites again through loader
				// 112.
				LoaderManager.getInstance(owner).restartLoader(112, null, FavoritesActivity.this);
			}
		});


	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.behold_anguish, menu);

		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem listen = menu.findItem(R.id.listen);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The row's root view must be a RelativeLayout for this cast, and the same row is used to
		// read the verse id and background color.
		RelativeLayout verHolder = (RelativeLayout) info.targetView;

		TextView verIdText = verHolder.findViewById(R.id.ver_id);
		String verseIdString = String.valueOf(verIdText.getText());

		// The listen item is always hidden on this screen.
		listen.setVisible(false);

		// Check if WhatsApp is installed
		if (settingsHelper.isWhatsAppInstalled(context)) {
			whats.setVisible(true);
		} else {
			whats.setVisible(false);
		}

		// Check if is Favorite
		if (store.isFavorite(verseIdString)) {
			fav.setTitle(getResources().getText(R.string.fav_del));
		}

		// Works because getView always sets a plain background color on the row. Any color other
		// than whiteColor counts as marked, so the item offers to remove the mark.
		int verColor = ((ColorDrawable) verHolder.getBackground()).getColor();
		if (verColor == whiteColor) {
			mark.setTitle(getResources().getText(R.string.mark));
		} else {
			mark.setTitle(getResources().getText(R.string.mark_del));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// This is the list position, which counts the header row; it is saved by showColorPicker
		// so onColorClick can find the row again.
		int rowIndex = info.position;
		RelativeLayout verHolder = (RelativeLayout) info.targetView;

		TextView verIdText = verHolder.findViewById(R.id.ver_id);
		TextView verNumText = verHolder.findViewById(R.id.ver_num);
		TextView verText = verHolder.findViewById(R.id.ver_texto);
		TextView verChapText = verHolder.findViewById(R.id.ver_chap);
		TextView verBookText = verHolder.findViewById(R.id.ver_book);
		TextView verMark = verHolder.findViewById(R.id.ver_mark);

		String verIdString = String.valueOf(verIdText.getText());

		String verNumString = String.valueOf(verNumText.getText());
		String verChapString = String.valueOf(verChapText.getText());
		String verTextString = String.valueOf(verText.getText());
		String verBookString = String.valueOf(verBookText.getText());
		String verMarkString = String.valueOf(verMark.getText());

		String bookNameShareString = verBookString + " " + verChapString + "" + verNumString;
		// Shared text is a cross symbol, the reference, the quoted verse text, the app title and
		// the app's store page built from the package name, separated by blank lines.
		String sharetext = '\u271D' + " " + bookNameShareString + "\n\n"+ '"' + verTextString + '"' + "\n\n" + getResources().getString(R.string.title) + "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

		switch (item.getItemId()) {
			case R.id.fav:
				// toggleFavorite returning true is shown as "added" and false as "removed".
				if (store.toggleFavorite(verIdString)) {
					settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok)), "SHORT");
				} else {
					settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.fav_ok_del)), "SHORT");
				}

				// Update Favorites
				LoaderManager.getInstance(owner).restartLoader(112, null, FavoritesActivity.this);
				return true;
			case R.id.note:
				// The note dialog takes the verse id as an int, so a non-numeric id would throw
				// NumberFormatException here.
				notes.updateNote(Integer.parseInt(verIdString));
				return true;
			case R.id.mark:
				int colorBackground = ((ColorDrawable) verHolder.getBackground()).getColor();

				// An unmarked verse ("0") opens the color picker, and the mark is saved later in
				// onColorClick. A marked verse is cleared to 0 at once and its row fades from its
				// current color to white.
				if (verMarkString.equals("0")) {
					showColorPicker(verIdString, rowIndex);

				} else {
					store.setMark(verIdString, 0);
					settingsHelper.animateBackground(context, verHolder, colorBackground, whiteColor, 300, 0);
					settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok_del)), "SHORT");
				}

				// Update Favorites
				LoaderManager.getInstance(owner).restartLoader(112, null, FavoritesActivity.this);
				return true;
			case R.id.whats:
				Intent whatsaapIntent = new Intent();
				whatsaapIntent.setAction(Intent.ACTION_SEND);
				// Setting the package sends the intent straight to that app instead of showing a
				// chooser.
				whatsaapIntent.setPackage("com.whatsapp");
				whatsaapIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
				whatsaapIntent.setType("text/plain");
				startActivity(whatsaapIntent);
				return true;
			case R.id.share:
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharetext);
				shareIntent.setType("text/plain");
				// The chooser lets the user pick any app that accepts plain text.
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
				return true;
			case R.id.copy:
				// Uses the android.text ClipboardManager, which stores plain text only.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				if (clipboard != null) {
					clipboard.setText(sharetext);
					settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.copy_ok)), "SHORT");
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Handles taps on the color buttons in the picker dialog. The target verse id and row position
	 * come from preferences written by showColorPicker, with defaults "1" and 0 if none were
	 * saved.
	 */
	public void onColorClick(View v) {

		String verIdString = prefs.getString("ver_id_color", "1");
		int verPosition = prefs.getInt("ver_position_color", 0);

		// Finds the row view currently shown at the saved list position, so its background can be
		// animated.
		View mView = settingsHelper.getViewByPosition(verPosition, versesList);

		final int blue = getResources().getColor(R.color.ralsoBrass);
		final int saddle = getResources().getColor(R.color.tfaithfullyThence);
		final int green = getResources().getColor(R.color.uperfectedDarkness);
		final int dimGray = getResources().getColor(R.color.uhouseNeither);
		final int olive = getResources().getColor(R.color.wamoritesPossess);
		final int darkOrange = getResources().getColor(R.color.moblationShould);
		final int red = getResources().getColor(R.color.xmultiplyDisciples);
		final int darkViolet = getResources().getColor(R.color.vkingdomIsrael);
		final int yellow = getResources().getColor(R.color.runbelievingLeaders);
		final int gray = getResources().getColor(R.color.nmahalathAccording);

		boolean setMark;
		final int duration = 300;
		final int delay = 0;

		// Each case stores one resource color as the verse mark. When setMark returns true the row
		// fades from white to that color and a confirmation is shown; otherwise it fades from that
		// color back to white with no message.
		switch (v.getId())
		{
		case R.id.skyblue:
			setMark = store.setMark(verIdString, dimGray);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, dimGray, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, dimGray, whiteColor, duration, delay);
			}
			break;
		case R.id.blue:
			setMark = store.setMark(verIdString, saddle);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, saddle, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, saddle, whiteColor, duration, delay);
			}
			break;
		case R.id.green:
			setMark = store.setMark(verIdString, green);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, green, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, green, whiteColor, duration, delay);
			}
			break;
		case R.id.marineblue:
			setMark = store.setMark(verIdString, olive);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, olive, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, olive, whiteColor, duration, delay);
			}
			break;
		case R.id.pink:
			setMark = store.setMark(verIdString, darkOrange);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, darkOrange, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, darkOrange, whiteColor, duration, delay);
			}
			break;
		case R.id.orange:
			setMark = store.setMark(verIdString, darkViolet);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, darkViolet, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, darkViolet, whiteColor, duration, delay);
			}
			break;
		case R.id.violet:
			setMark = store.setMark(verIdString, yellow);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, yellow, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, yellow, whiteColor, duration, delay);
			}
			break;
		case R.id.yellow:
			setMark = store.setMark(verIdString, red);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, red, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, red, whiteColor, duration, delay);
			}
			break;
		case R.id.brown:
			setMark = store.setMark(verIdString, gray);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, gray, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, gray, whiteColor, duration, delay);
			}
			break;
		case R.id.gray:
			setMark = store.setMark(verIdString, blue);

			if (setMark) {
				settingsHelper.animateBackground(context, mView, whiteColor, blue, duration, delay);
				settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.mark_ok)), "SHORT");
			} else {
				settingsHelper.animateBackground(context, mView, blue, whiteColor, duration, delay);
			}
			break;
		}

		// This runs for any id, including one no case matches, in which case no mark is written.
		v.setSelected(true);

		// Update Favorites
		LoaderManager.getInstance(owner).restartLoader(112, null, FavoritesActivity.this);

		// colorDialog is null until showColorPicker has run once, so the check avoids dismissing a
		// dialog that was never created.
		if (colorDialog != null) {
			colorDialog.dismiss();
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears the shared "ExtraData" preference each time this screen comes to the front.
		prefs.edit().putString("ExtraData", "").apply();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Closed before super.onDestroy, after which no adapter binding or menu handler should
		// query it.
		store.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Sets the slide animations used for the transition out of this screen.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toolbar's up button closes this screen; the item is still passed on to super.
		if (item.getItemId() == android.R.id.home ) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, so every loader this creates runs the same query.
		Uri BaseUri = HundredSpoke.favsUri;

		// The null projection, selection and sort return all columns and rows in the provider's
		// order; the adapter needs at least the six columns in projection.
		return new CursorLoader(this, BaseUri,
				null,
				null,
				null,
				null);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hidden rather than removed, so it stays invisible when later restarts deliver new
		// cursors.
		loadingOverlay.setVisibility(View.INVISIBLE);
		// swapCursor hands over the new cursor without closing the old one; the loader owns and
		// closes its cursors.
		adapter.swapCursor(data);
		// An empty result still hides the overlay and binds the empty cursor, then shows a long
		// message saying there are no favorites.
		if (data.getCount() == 0) {
			settingsHelper.showMessage(context, findViewById(android.R.id.content), String.valueOf(getResources().getText(R.string.favorites_empty)), "LONG");
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor, so the list never
		// reads a closed cursor.
		adapter.swapCursor(null);
	}

    /**
     * Saves the verse id and list position before showing the picker, because onColorClick gets
     * only the tapped button. SharedPreferences apply updates the in-memory values at once, so
     * onColorClick sees them even before they are written to disk.
     */
    public void showColorPicker(String verIdString, int verPosition) {

    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putString("ver_id_color", verIdString);
    	editor.putInt("ver_position_color", verPosition);
    	editor.apply();

        View popupView = getLayoutInflater().inflate(R.layout.certain_hearers, null);
		// A new dialog is created on each call and kept in colorDialog so onColorClick can dismiss
		// it.
		colorDialog = new BottomSheetDialog(this);
        colorDialog.setContentView(popupView);
        colorDialog.show();

    }

}
