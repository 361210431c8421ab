/*
 * Lists the user's highlighted verses, queried from HundredSpoke.highUri by a CursorLoader with id
 * 112 and bound by an anonymous VerseCursorAdapter. The adapter turns the raw columns into display
 * text and colours a marker block from the mark column. Long press or the row's overflow icon
 * opens a context menu whose actions read the row's text views and change data through
 * BibleDatabase. After each change, loader 112 is restarted so the list re-queries. Choosing a
 * mark colour takes two steps: showColorSheet saves the verse id and list position to
 * SharedPreferences, and onColorClick reads them back, so it acts on whichever verse was saved
 * last.
 */
package norvizo.study.bible.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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
 * Screen listing highlighted verses, loaded by a CursorLoader from HundredSpoke.highUri. A
 * context menu on each row offers share, copy, note, favorite and highlight options.
 */
public class SayingWithin extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>

{

	/**
	 * Each bind in getView overwrites these, so outside getView they point at the views of the row
	 * bound most recently, not at any chosen row.
	 */
	private TextView idView, verseText, bookView, chapterView, numberView,
			markView, bookIdView, toolbarTitle;
	/**
	 * Opened in onCreate and holds fontSize, the ver_id_color and ver_position_color pair passed
	 * from showColorSheet to onColorClick, and ExtraData.
	 */
	private SharedPreferences prefs;
	private ListView versesList;
	private RelativeLayout loadingOverlay;
	private VerseCursorAdapter adapter;
	/**
	 * fontSize 0 keeps the layout's text sizes. grayColor is the unmarked row background that
	 * onCreateContextMenu compares against. markColor replaces a stored mark value of 1.
	 */
	private int fontSize, grayColor, markColor;
	private float verseTextSize, bookTextSize;
	/**
	 * Stays null until showColorSheet first runs; each call replaces it with a new dialog.
	 */
	private BottomSheetDialog colorSheet;
	/**
	 * Refers to this activity and is used as the LoaderManager owner when restarting loader 112.
	 */
	private AppCompatActivity loaderHost;
	private NoteDialog noteManager = new NoteDialog(this);
	private final Analytics tracker = Analytics.INSTANCE;
	private final AppSettingsHelper appSettings = AppSettingsHelper.INSTANCE;

	/**
	 * Opened in onCreate and closed in onDestroy; getView, the menus and onColorClick all use it
	 * between those calls.
	 */
	private BibleDatabase database;
	public Context hostContext;
	private String languageCode;

	/**
	 * The adapter maps these cursor columns to viewIds by position (texto to ver_texto, mark to
	 * ver_mark and so on), so the two arrays must keep the same length and order.
	 */
	String[] projection = new String[] { "_id", "texto", "numero", "capitulo",
			"libro", "mark" };

	int[] viewIds = new int[] { R.id.ver_id, R.id.ver_texto, R.id.ver_num,
			R.id.ver_chap, R.id.ver_book, R.id.ver_mark };

	/**
	 * Applies the colour matching the clicked view to the verse saved by showColorSheet. When
	 * setMark returns true, the row fades from grayColor to the new colour over 300 ms and a
	 * confirmation shows. Otherwise it fades from that colour back to grayColor.
	 */
	public void onColorClick(View view) {

		String verseId;
		View verseParent;

		// The defaults "1" and 0 are used only if showColorSheet has never stored a choice.
		verseId = prefs.getString("ver_id_color", "1");
		int position = prefs.getInt("ver_position_color", 0);

		// The position came from the context menu info, where the list header counts as position
		// 0.
		verseParent = appSettings.getViewByPosition(position,versesList);

		int gray = getResources().getColor(R.color.ralsoBrass);
		int blue = getResources().getColor(R.color.tfaithfullyThence);
		int green = getResources().getColor(R.color.uperfectedDarkness);
		int skyblue = getResources().getColor(R.color.uhouseNeither);
		int marineblue = getResources().getColor(R.color.wamoritesPossess);
		int pink = getResources().getColor(R.color.moblationShould);
		int yellow = getResources().getColor(R.color.xmultiplyDisciples);
		int orange = getResources().getColor(R.color.vkingdomIsrael);
		int violet = getResources().getColor(R.color.runbelievingLeaders);
		int brown = getResources().getColor(R.color.nmahalathAccording);

		// Every case follows the same pattern and differs only in the colour passed to setMark and
		// animateBackground.
		switch (view.getId()) {
		case R.id.blue:

			if (database.setMark(verseId, blue)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, blue,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");

			} else {
				appSettings.animateBackground(hostContext, verseParent, blue, grayColor,
						300, 0);
			}

			break;
		case R.id.green:

			if (database.setMark(verseId, green)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, green,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, green, grayColor,
						300, 0);
			}
			break;

		case R.id.brown:

			if (database.setMark(verseId, brown)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, brown,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, brown, grayColor,
						300, 0);
			}
			break;
		case R.id.violet:

			if (database.setMark(verseId, violet)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, violet,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, violet, grayColor,
						300, 0);
			}
			break;
		case R.id.orange:

			if (database.setMark(verseId, orange)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, orange,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");

			} else {
				appSettings.animateBackground(hostContext, verseParent, orange, grayColor,
						300, 0);
			}
			break;
		case R.id.pink:

			if (database.setMark(verseId, pink)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, pink,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, pink, grayColor,
						300, 0);
			}
			break;

		case R.id.yellow:

			if (database.setMark(verseId, yellow)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, yellow,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, yellow, grayColor,
						300, 0);
			}
			break;
		case R.id.gray:

			if (database.setMark(verseId, gray)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, gray,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");

			} else {
				appSettings.animateBackground(hostContext, verseParent, gray, grayColor,
						300, 0);
			}
			break;
		case R.id.marineblue:

			if (database.setMark(verseId, marineblue)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, marineblue,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, marineblue,
						grayColor, 300, 0);
			}
			break;
		case R.id.skyblue:

			if (database.setMark(verseId, skyblue)) {
				appSettings.animateBackground(hostContext, verseParent, grayColor, skyblue,
						300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok)),
						"SHORT");
			} else {
				appSettings.animateBackground(hostContext, verseParent, skyblue, grayColor,
						300, 0);
			}
			break;

		// An unknown view id writes no mark, but the loader below is still restarted and the sheet
		// is still dismissed.
		default:

		}
		view.setSelected(true);
		// Re-queries the highlighted list so the row's marker and mark column reflect the new
		// colour.
		LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);

		if (colorSheet != null)
			colorSheet.dismiss();
	}

	@Override
	public void onBackPressed() {
		
		// Sets the exit animation before super finishes the activity.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// All values come from the tapped row's text views as getView left them, not from the
		// cursor. Because of that, the book text may carry the marker block and the chapter text
		// ends with a colon.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int itemPosition = info.position;
		RelativeLayout individualVerse = ((RelativeLayout) info.targetView);
		TextView idView = individualVerse.findViewById(R.id.ver_id), verseNumber = individualVerse
				.findViewById(R.id.ver_num), verseTextView = individualVerse
				.findViewById(R.id.ver_texto), chapterTextView = individualVerse
				.findViewById(R.id.ver_chap), verseBookTextView = individualVerse
				.findViewById(R.id.ver_book), markTextView = individualVerse
				.findViewById(R.id.ver_mark);

		String verseId = String.valueOf(idView.getText());
		String number = String.valueOf(verseNumber.getText());
		String chapterText = String.valueOf(chapterTextView.getText());
		String verseTextContent = String.valueOf(verseTextView.getText());
		String bookText = String.valueOf(verseBookTextView.getText());
		String markedId = String.valueOf(markTextView.getText());

		String verseContent = bookText.replace("\u2588", "\u271d") + " "
				+ chapterText + number + "\n\n" + "\"" + verseTextContent
				+ "\"" + "\n\n" + getResources().getString(R.string.title)
				+ "\n\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();

		switch (item.getItemId()) {

		case R.id.share:

			Intent sendIntent = new Intent();

			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
			sendIntent.putExtra(Intent.EXTRA_TEXT, verseContent);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources()
					.getString(R.string.share)));
			return true;

		case R.id.whats:

			Intent sendWhats = new Intent();

			sendWhats.setAction(Intent.ACTION_SEND);
			// Sends directly to the WhatsApp package with no chooser; onCreateContextMenu shows
			// this item only when isWhatsAppInstalled returns true.
			sendWhats.setPackage("com.whatsapp");
			sendWhats.putExtra(Intent.EXTRA_TEXT, verseContent);
			sendWhats.setType("text/plain");
			startActivity(sendWhats);
			return true;

		case R.id.copy:

			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null) {
				clipboard.setText(verseContent);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.copy_ok)),
						"SHORT");
			}
			return true;

		case R.id.note:

			// ver_id holds the _id column, so it must parse as an int or this throws
			// NumberFormatException.
			noteManager.updateNote(Integer.parseInt(verseId));
			return true;

		case R.id.fav:

			// The return value picks the message: true shows fav_ok and false shows fav_ok_del.
			if (database.toggleFavorite(verseId)) {
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.fav_ok)),
						"SHORT");
			} else {
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.fav_ok_del)),
						"SHORT");
			}

			LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);
			return true;

		case R.id.mark:

			// The row background must be a ColorDrawable or this cast throws.
			int currentColor = ((ColorDrawable) individualVerse.getBackground())
					.getColor();

			// A mark of "0" means unmarked, so the colour sheet opens. Any other value clears the
			// mark to 0 and fades the row back to grayColor.
			if (markedId.equals("0")) {

				showColorSheet(verseId, itemPosition);

			} else {

				database.setMark(verseId,0);
				appSettings.animateBackground(hostContext, individualVerse, currentColor,
						grayColor, 300, 0);
				appSettings.showMessage(hostContext,
						findViewById(android.R.id.content), String
								.valueOf(getResources().getText(R.string.mark_ok_del)),
						"SHORT");
			}
			// Runs right away in both branches, before the user picks a colour from the sheet;
			// onColorClick restarts the loader again after the choice.
			LoaderManager.getInstance(loaderHost).restartLoader(112, null, this);

			return true;

		default:
		}
		// Item ids not handled above fall through to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.money_forever);

		// hostContext and loaderHost both refer to this activity and are used by the adapter and
		// the listeners created below.
		hostContext = SayingWithin.this;
		loaderHost = this;
		appSettings.setupWindow(this,getWindow());

		ActionBar supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.setDisplayHomeAsUpEnabled(true);
			supportActionBar.setDisplayShowHomeEnabled(true);
			supportActionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			View customView = inflater.inflate(R.layout.maketh_ellasar, null);

			toolbarTitle = customView.findViewById(R.id.toolbar_title);

			supportActionBar.setCustomView(customView);
			supportActionBar.setDisplayShowCustomEnabled(true);

		}
        // The Analytics singleton is null-checked before the screen view is tracked.
        if (tracker !=null)
        tracker.trackScreen(this,"Highlighted");
        toolbarTitle.setText(getResources().getString(R.string.highlighted));

		prefs = getSharedPreferences("BiblePreferences",MODE_PRIVATE);
		languageCode = appSettings.getLanguage(hostContext);

		// A missing key gives 0, which leaves row text at the layout sizes.
		fontSize = prefs.getInt("fontSize", 0);

		LoaderManager.getInstance(this).initLoader(112, null, this);

		grayColor = getResources().getColor(R.color.colorDarkGray);
		markColor = getResources().getColor(R.color.colorMark);

		// Must be open before the list binds any rows, because getView calls getBookName and
		// getChapterCount on it.
		database = new BibleDatabase(this);
		database.open();

		versesList = findViewById(R.id.versiculosList);

		// A white layer with a centred spinner is added on top of the content view and is hidden
		// in onLoadFinished once the first cursor arrives.
		loadingOverlay = new RelativeLayout(this);
		loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));

		ProgressBar spinner = new ProgressBar(this, null,
				android.R.attr.progressBarStyleLarge);
		spinner.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		spinner.setIndeterminate(true);
		versesList.setEmptyView(spinner);

		// Fixed 100 by 100 pixels, centred in the overlay.
		RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
				100, 100);
		relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		loadingOverlay.addView(spinner, relativeParams);

		ViewGroup rootView = findViewById(android.R.id.content);
		rootView.addView(loadingOverlay);

		TextView headerTextView = new TextView(this);
		headerTextView.setText(getResources().getString(R.string.highlighted));

		headerTextView.setTextSize(34);
		headerTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
		headerTextView.setPadding(appSettings.dpToPx(hostContext, 15), appSettings.dpToPx(hostContext, 15), 0,
				appSettings.dpToPx(hostContext, 15));
		headerTextView.setGravity(Gravity.START);

		// Ajustar LayoutParams para preencher a largura
		AbsListView.LayoutParams headerParams = (AbsListView.LayoutParams) headerTextView.getLayoutParams();

		if (headerParams != null) {
			headerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			headerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			headerParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		headerTextView.setLayoutParams(headerParams);

		// Passing false makes the header unselectable. It still takes list position 0, so row
		// positions from the list are offset by one.
		versesList.addHeaderView(headerTextView, null, false);

		// Starts with no cursor; onLoadFinished and onLoaderReset swap cursors in and out.
		adapter = new VerseCursorAdapter(hostContext,R.layout.righteous_commandments, null, // Cursor
																						// inicial
																						// nulo
				projection, viewIds, 0) {

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {

				// super binds the projection columns into the views, and the code below then
				// rewrites the bound values for display.
				View view = super.getView(position, convertView, parent);

				idView = view.findViewById(R.id.ver_id);
				verseText = view.findViewById(R.id.ver_texto);
				numberView = view.findViewById(R.id.ver_num);
				markView = view.findViewById(R.id.ver_mark);
				chapterView = view.findViewById(R.id.ver_chap);
				bookView = view.findViewById(R.id.ver_book);
				bookIdView = view.findViewById(R.id.book_id);
				ImageView overflow = view
						.findViewById(R.id.ver_menu);

				// ver_book first holds the numeric libro column. It is copied into the book_id
				// view before being replaced by the name, so the click handler can still read the
				// id. A recycled row is rebound by super, so the number is back each time.
				int id = Integer.parseInt(bookView.getText().toString());
				String bookName = database.getBookName(id);
				String chapterString = chapterView.getText().toString();

				bookName = appSettings.localize(bookName,languageCode);

				String textVerse =  verseText.getText().toString();
				textVerse = appSettings.localize(textVerse,languageCode);

				String marked = String.valueOf(markView.getText());

				bookIdView.setText(bookView.getText().toString());

				verseText.setText(Html.fromHtml(textVerse));

				// Mark values: 0 means unmarked, 1 is replaced by markColor, and any other value
				// is itself a colour int, such as the value onColorClick stores through setMark.
				int colorModify = Integer.parseInt(marked);

				if (colorModify == 1) {
					colorModify = markColor;
				}

				bookView.setTypeface(Typeface.DEFAULT);

				// Marked rows get a leading marker block coloured with the mark colour; unmarked
				// rows show only the localized book name.
				if (!marked.equals("0")) {

					bookView.setText(appSettings.highlightText("\u2588" + " " + bookName, "\u2588",
							colorModify));

				} else {
					bookView.setText(bookName);

				}

				// The colon added here is stripped again by stripNonDigits in the click handler.
				chapterView.setText(chapterString + ":");

				verseTextSize = verseText.getTextSize()
						/ getResources().getDisplayMetrics().scaledDensity;
				bookTextSize = bookView.getTextSize()
						/ getResources().getDisplayMetrics().scaledDensity;

				// For example, fontSize 16 gives book, chapter and number 18sp and verse text
				// 16sp.
				if (fontSize > 0) {

					bookView.setTextSize(fontSize+2);
					chapterView.setTextSize(fontSize+2);
					numberView.setTextSize(fontSize+2);
					verseText.setTextSize(fontSize);

				}

				// Opens the verse in its chapter. It uses the hidden book id, the chapter without
				// its colon, the verse number and the chapter count from the database.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						TextView versesNumber, versesBook, versesChapter, bookId;
						String bookName, idBook, idChapter;

						String marker = "\u2588";
						versesNumber = v.findViewById(R.id.ver_num);
						versesBook = v.findViewById(R.id.ver_book);
						versesChapter = v.findViewById(R.id.ver_chap);
						bookId = v.findViewById(R.id.book_id);

						bookName = versesBook.getText().toString();
						idChapter = appSettings.stripNonDigits(versesChapter.getText().toString());
						idBook = bookId.getText().toString();

						int bookNumber = Integer.parseInt(idBook);
						int chapterNumber = Integer.parseInt(idChapter);
						int verseNumber = Integer.parseInt(versesNumber.getText().toString());

						int chapterCount = database.getChapterCount(bookNumber);

						// Removes the marker block so the name passed on does not include it.
						bookName = bookName.replace(marker, "");
						appSettings.openVerse(hostContext, bookName, chapterNumber, bookNumber, verseNumber,
								chapterCount, 0);

					}
				});

				overflow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Sends a tap on the overflow icon to the same context menu as a long
						// press, which works because the list is registered below.
						openContextMenu(v);
					}
				});

				return view;
			}

		};

		// Registering the list gives each row's context menu an AdapterContextMenuInfo, which both
		// context menu methods cast and read.
		registerForContextMenu(versesList);
		versesList.setAdapter(adapter);

		// A plain tap marks the row selected and re-queries the list.
		versesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,
					long id) {

				TextView idView = (TextView) ((RelativeLayout) v
						.findViewById(R.id.ver_holder))
						.findViewById(R.id.ver_id);
				v.setSelected(true);

				LoaderManager.getInstance(loaderHost).restartLoader(112, null, SayingWithin.this);

			}
		});
	}

	/**
	 * Changes the inflated menu for the tapped row. The listen item is always hidden, WhatsApp is
	 * shown only if installed, and the favourite and mark titles switch to their removal text when
	 * they apply.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.behold_anguish, menu);
		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem marca = menu.findItem(R.id.mark);
		MenuItem whats = menu.findItem(R.id.whats);
		MenuItem listen = menu.findItem(R.id.listen);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		RelativeLayout individualVerse = ((RelativeLayout) info.targetView);
		TextView idRL = individualVerse
				.findViewById(R.id.ver_id);
		String verseId = String.valueOf(idRL.getText());

		listen.setVisible(false);

		if (appSettings.isWhatsAppInstalled(hostContext))
			whats.setVisible(true);
		else
			whats.setVisible(false);

		if (database.isFavorite(verseId)) {
			fav.setTitle(getResources().getText(R.string.fav_del));

		}

		// Mark state comes from the row's background colour, not from the mark column: any colour
		// other than grayColor is treated as marked.
		int currentColor = ((ColorDrawable) individualVerse.getBackground())
				.getColor();

		if (currentColor == grayColor) {
			marca.setTitle(getResources().getText(R.string.mark));
		} else {
			marca.setTitle(getResources().getText(R.string.mark_del));
		}

	}

	@Override
	public void onDestroy() {

		// Closed before super.onDestroy, after which no bind or menu action should reach the
		// database.
		database.close();
		super.onDestroy();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The action bar up button ends the activity, and the call still goes on to super.
		if (id == android.R.id.home) {
			finish();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
        // ExtraData is reset to an empty string on every resume.
        prefs.edit().putString("ExtraData", "").apply();

	}

	@Override
	public void onStop() {

		super.onStop();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Hides the loading layer and binds the new cursor; an empty result also shows a long
		// message.
		loadingOverlay.setVisibility(View.INVISIBLE);
		adapter.swapCursor(data);

		if (data.getCount() == 0)
			appSettings.showMessage(hostContext,
					findViewById(android.R.id.content), String
							.valueOf(getResources().getText(R.string.highlighted_empty)),
					"LONG");

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Null projection, selection and sort order leave the columns and ordering to the
		// provider; the adapter needs the ones named in projection.
		return new CursorLoader(this, HundredSpoke.highUri, null, null, null,
				null);
	}

	/**
	 * Saves the chosen verse so onColorClick can find it after the sheet's colour view is tapped,
	 * then shows a new bottom sheet.
	 */
	public void showColorSheet(String idVerse, int position) {
		SharedPreferences.Editor editor = prefs
				.edit();

		editor.putString("ver_id_color", idVerse);
		editor.putInt("ver_position_color", position);
		editor.apply();

		View view = this.getLayoutInflater().inflate(R.layout.certain_hearers,
				null);
		colorSheet = new BottomSheetDialog(this);
		colorSheet.setContentView(view);
		colorSheet.show();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		// Drops the adapter's reference to the loader's cursor when the loader resets.
		adapter.swapCursor(null);

	}
}
