/*
 * Shows the verses that carry notes as a list, fed by a CursorLoader that reads the notes content
 * URI and hands its cursor to a custom VerseCursorAdapter. The adapter's getView turns the raw
 * bound columns into display form: book number becomes a localized name, the mark value becomes a
 * row background, and "bis" rows turn italic. Tapping a row opens that verse, and a context menu
 * copies, shares, favorites, marks or edits the note. Marking goes through showColorPicker, which
 * saves the target in preferences, and then onColorClick, which reads it back. Every data change
 * restarts the same loader to refresh the list, while the BibleDatabase is opened in onCreate and
 * closed in onDestroy.
 */
package norvizo.study.bible.free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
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

public class NotesActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>{
	
	/**
	 * Opened in onCreate and closed in onDestroy; getView, the context menu and the color picker
	 * all query or update through it between those points.
	 */
	private BibleDatabase noteManager;
	private VerseCursorAdapter adapter;
	public Context context;
	private SharedPreferences prefs;
	private String textLanguage;
	/**
	 * Zero (the default when unset) keeps the sizes from the layout; any positive value overrides
	 * them in getView.
	 */
	int fontSize;
	/**
	 * whiteColor also serves as the "unmarked" marker: the context menu compares a row's
	 * background against it to decide between mark and unmark.
	 */
	int whiteColor, markColor;
	private ListView notesList;
	/**
	 * Shared fields that each getView call overwrites, so they only describe the most recently
	 * bound row; the click handlers look views up again from the clicked row instead.
	 */
	private TextView verseIdView, verseTextView, verseNumView,
					bookIdView, chapterView, bisView, bookNameView, toolbarTitle, markView;
	float verseTextSp, bookTextSp;
	/**
	 * Built at field initialisation with this activity; the "note" menu entry reuses this single
	 * instance.
	 */
	private NoteDialog noteEditor = new NoteDialog(this);
	/**
	 * White layer with a spinner laid over the whole content until the first cursor arrives;
	 * onLoadFinished hides it.
	 */
	private RelativeLayout loadingOverlay;

	/**
	 * Kept as a field so onColorClick can dismiss the sheet that showColorPicker opened.
	 */
	private BottomSheetDialog colorSheet;
	/**
	 * Points at this activity so that the anonymous listeners can reach LoaderManager without
	 * naming the outer class.
	 */
	private AppCompatActivity lifecycleOwner;
	private final AppSettingsHelper appSettings = AppSettingsHelper.INSTANCE;
	private final Analytics tracker = Analytics.INSTANCE;
	/**
	 * Matched by index with bindViewIds: column i fills view i, so "libro" lands in R.id.ver_book
	 * as a number and "mark" lands in R.id.ver_mark, which getView then reads back.
	 */
	String[] projection = {
			"_id",
			"texto",
			"numero",
			"capitulo",
			"libro",
			"mark",
			"bis",
			"notas",
			"date"
	};

	/**
	 * Must keep the same length and order as projection; R.id.book_id is not listed here because
	 * getView fills it by hand.
	 */
	int[] bindViewIds = new int[] {
			R.id.ver_id,
			R.id.ver_texto,
			R.id.ver_num,
			R.id.ver_chap,
			R.id.ver_book,
			R.id.ver_mark,
			R.id.ver_bis,
			R.id.ver_nota,
			R.id.note_date
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		
		context = this;
		lifecycleOwner = this;

		appSettings.setupWindow(this, getWindow());

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){

			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);

			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.maketh_ellasar, null);

			toolbarTitle = view.findViewById(R.id.toolbar_title);
			actionBar.setCustomView(view);
			actionBar.setDisplayShowCustomEnabled(true);

		}

		// Screen tracking is skipped when the singleton is null.
		if(tracker != null){
			tracker.trackScreen(this, "Notes");
		}
		
		// ALTERAR TITULO
		toolbarTitle.setText(getResources().getString(R.string.notes));

		prefs = appSettings.getPreferences(context);
		
		textLanguage = appSettings.getLanguage(context);
		
		// Example: a stored 16 gives verse text at 16 sp and the book, chapter and verse number at
		// 18 sp.
		fontSize = prefs.getInt("fontSize", 0);
		
		//REALIZA QUERY NO BANCO DE DADOS
		LoaderManager.getInstance(this).initLoader(112, null, this);
		whiteColor = getResources().getColor(R.color.colorWhite);
		markColor = getResources().getColor(R.color.colorMark);
		// The database is opened before the adapter exists, because getView calls getBookName and
		// getChapterCount on every bind.
		noteManager = new BibleDatabase(this);
		noteManager.open();
		
		notesList = findViewById(R.id.versiculosList);
		
		// Added on top of android.R.id.content, so it covers the whole screen rather than only the
		// list.
		loadingOverlay = new RelativeLayout(this);
		loadingOverlay.setBackgroundColor(getResources().getColor(R.color.colorWhite));
		ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
		progress.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		progress.setIndeterminate(true);
		// The same spinner is also the list's empty view, so it shows whenever the adapter holds
		// no rows.
		notesList.setEmptyView(progress);
		// These sizes are raw pixels, not dp.
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(100,100); 
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		loadingOverlay.addView(progress, progressParams);
		((ViewGroup)findViewById(android.R.id.content)).addView(loadingOverlay);

		// The title is put into the list as a header row, so it scrolls with the notes.
		TextView tv = new TextView(this);
		tv.setText(getResources().getString(R.string.notes));
		tv.setTextSize(34);
		tv.setTextColor(getResources().getColor(R.color.colorPrimary));
		tv.setPadding(appSettings.dpToPx(context, 15), appSettings.dpToPx(context, 15),
				0,appSettings.dpToPx(context, 15));
		tv.setGravity(Gravity.START);

		// A newly created view usually has no layout params yet; the else branch then builds
		// AbsListView params, which is the type a list header row uses.
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) tv.getLayoutParams();

		if(params != null){
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
		else
			params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);

		tv.setLayoutParams(params);

		// Passing false makes the header unselectable. It still takes adapter position 0, so row
		// positions reported by the list start at 1.
		notesList.addHeaderView(tv, null, false);
		
		adapter = new VerseCursorAdapter(this, 
				R.layout.note_item, null,
				projection, bindViewIds,
				0) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The superclass copies the projection columns into the views, so every view read
				// below still holds raw database text before this method rewrites it.
				View view = super.getView(position, convertView, parent);
				
				verseIdView = view.findViewById(R.id.ver_id);
				verseTextView = view.findViewById(R.id.ver_texto);
				verseNumView = view.findViewById(R.id.ver_num);
				markView = view.findViewById(R.id.ver_mark);
				chapterView = view.findViewById(R.id.ver_chap);
				bookNameView = view.findViewById(R.id.ver_book);
				bookIdView = view.findViewById(R.id.book_id);
				ImageView menuIcon = view.findViewById(R.id.ver_menu);
				bisView = view.findViewById(R.id.ver_bis);

		    	String bookName;

		    	// At this point ver_book holds the "libro" column, a number such as "43"; it is
		    	// parsed to look up the book name.
		    	int bookId = Integer.parseInt(bookNameView.getText().toString());
				bookName = noteManager.getBookName(bookId);
		    	String chapter = chapterView.getText().toString();
		    	bookName = appSettings.localize(bookName, textLanguage);
		    	String verse = appSettings.localize(verseTextView.getText().toString(), textLanguage);
		    	final String isBis = String.valueOf(bisView.getText());
		    	String verseMarkId = String.valueOf(markView.getText());

		    	// The numeric id is copied into book_id before ver_book is overwritten with the
		    	// name, because the row click handler needs both values.
		    	bookIdView.setText(bookNameView.getText().toString());
		    	verseTextView.setText(Html.fromHtml(verse));
		    	bookNameView.setText(bookName);
		    	// The trailing ":" lets book, chapter and verse number read as "Name 3:16"; the
		    	// click handler and shareText both rely on this text.
		    	chapterView.setText(chapter+":");
		    	
		    	// "0" means unmarked and gives white; "1" maps to the app's default mark color;
		    	// any other value is used directly as the ARGB color int that onColorClick saved
		    	// through setMark.
		    	int markId = Integer.parseInt(verseMarkId);

		    	if(markId == 1)
		    		markId = markColor;
				view.setBackgroundColor(verseMarkId.equals("0") ? whiteColor : markId);
		    	
		    	// Rows whose "bis" column is "1" are set in italic; the else branch resets
		    	// recycled views that an earlier bind left italic.
		    	if(isBis.equals("1")){
		    		verseTextView.setTypeface(null, Typeface.ITALIC);
		    	}
		    	else
		    		verseTextView.setTypeface(null, Typeface.NORMAL);
		    	
		    	verseTextSp = (verseTextView.getTextSize()/getResources().getDisplayMetrics().scaledDensity);
		    	bookTextSp = (bookNameView.getTextSize()/getResources().getDisplayMetrics().scaledDensity);
				
				// The setTextSize(float) overload uses sp, so fontSize acts as an sp value.
				if(fontSize>0){
					bookNameView.setTextSize(fontSize+2);
					chapterView.setTextSize(fontSize+2);
					verseNumView.setTextSize(fontSize+2);
					verseTextView.setTextSize(fontSize);
				}
				
				// The listener reads from v, the clicked row, rather than the shared fields, which
				// by then may belong to another row.
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(final View v) {

						TextView bookNumeroView = v.findViewById(R.id.ver_num);
						TextView bookNameText = v.findViewById(R.id.ver_book);
						TextView chapterText = v.findViewById(R.id.ver_chap);
						TextView bookIdText = v.findViewById(R.id.book_id);
						
						String bookName = bookNameText.getText().toString();
						// The chapter view reads like "3:" after getView, so non-digits are
						// stripped before parsing.
						int chapter = Integer.parseInt(appSettings.stripNonDigits(chapterText.getText().toString()));
						int bookId = Integer.parseInt(bookIdText.getText().toString());
						int verseNumber = Integer.parseInt(bookNumeroView.getText().toString());
						
						// The chapter count of the book is looked up here and passed along with
						// the verse position.
						appSettings.openVerse(context,
								bookName, chapter, bookId, verseNumber, noteManager.getChapterCount(bookId), 0);
						
					}
				});
				
				// The row's menu icon opens the same context menu that the list registers for long
				// presses.
				menuIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						openContextMenu(view);
						
					}
				});

				return view;
			}
			
		};
		
		notesList.setAdapter(adapter);

		// OPCOES PAGINA
		registerForContextMenu(notesList);
		
		// QUANDO CLICAR NO ITEM
		notesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Marks the row as selected and reloads the notes through the shared loader id.
			@Override
			public void onItemClick(AdapterView parent, View view,
					int position, long id) {
				RelativeLayout verse = view.findViewById(R.id.ver_holder);
				TextView vId = verse.findViewById(R.id.ver_id);
				view.setSelected(true);
				
				LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, NotesActivity.this);
				
			}
		});

	}

//	OPCOES DE MENU DE CONTEXTO DO LIS
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v,
    		ContextMenu.ContextMenuInfo menuInfo) {
        // The menu is built per row: item titles and visibility depend on the long-pressed verse.
        super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.behold_anguish, menu);
		
		MenuItem fav = menu.findItem(R.id.fav);
		MenuItem mark = menu.findItem(R.id.mark);
       	MenuItem whats = menu.findItem(R.id.whats);
       	MenuItem listen = menu.findItem(R.id.listen);
       	
       	// targetView is the row's root RelativeLayout, which makes the findViewById calls below
       	// possible.
       	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		RelativeLayout verse = (RelativeLayout) info.targetView;
		TextView vId = verse.findViewById(R.id.ver_id);
		String verseID = String.valueOf(vId.getText());
		
		// The listen entry from the shared menu resource is always hidden on this screen.
		listen.setVisible(false);

		// The direct-send entry is shown only when the target messaging app is installed.
		if(appSettings.isWhatsAppInstalled(context))
			whats.setVisible(true);
		else
			whats.setVisible(false);

		// CONFERE SE O VERSICULO FOI INDEXADO ANTERIORMENTE E ALTERA O TITULO DO MENU RELACIONADO
		if(noteManager.isFavorite(verseID)){
			// The title changes only for favorites; otherwise the title from the menu resource
			// stays.
			fav.setTitle(getResources().getText(R.string.fav_del));
		}

		// CONFERE SE O VERSICULO FOI MARCADO ANTERIORMENTE E ALTERA O TITULO DO MENU RELACIONADO
		ColorDrawable verseColor = (ColorDrawable) verse.getBackground();
        // The cast holds because getView sets every row background with setBackgroundColor.
        int verseColorId = verseColor.getColor();
        
        if(verseColorId == whiteColor)
        	mark.setTitle(getResources().getText(R.string.mark));
        else
        	mark.setTitle(getResources().getText(R.string.mark_del));
       	
    }
	//        CLICA NAS OPCOES DO MENU DE CONTEXO
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position counts the header row, so the first note is position 1.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();        
        final int position = info.position;
        final RelativeLayout verse = (RelativeLayout) info.targetView;
        final TextView vId = verse.findViewById(R.id.ver_id);
		final TextView vNum = verse.findViewById(R.id.ver_num);
		final TextView vTexto = verse.findViewById(R.id.ver_texto);
        final TextView vChap = verse.findViewById(R.id.ver_chap);
        final TextView vBook = verse.findViewById(R.id.ver_book);
        final TextView vMark = verse.findViewById(R.id.ver_mark);

        final String verseID = String.valueOf(vId.getText());
        final String verseNumber = String.valueOf(vNum.getText());
        final String chapter = String.valueOf(vChap.getText());
        final String verseText = String.valueOf(vTexto.getText());
        final String bookName = String.valueOf(vBook.getText());
        final String verseMarkId = String.valueOf(vMark.getText());
        // Example: name "John", chapter text "3:" and verse "16" give "✝ John 3:16", followed by
        // the quoted verse, the app title and a store link built from the package name.
        final String shareText = "\u271D "
        		+bookName+" "
        		+chapter
        		+verseNumber+"\n\n"
        		+"\""+verseText+"\""+"\n\n"
        		+getResources().getString(R.string.title)
        		+"\n\nhttps://play.google.com/store/apps/details?id="+getPackageName();
        
        switch (item.getItemId()) {
        	// COPIAR
            case R.id.copy:
	            	
	            	// Uses the text-only ClipboardManager from android.text; the confirmation
	            	// shows only when the service is available.
	            	final ClipboardManager clipboard =
	            			(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
	
	            	if (clipboard != null) {
	            		clipboard.setText(shareText);	            		
	            		appSettings.showMessage(context,
	            				findViewById(android.R.id.content), String.valueOf(getResources()
                  				  .getText(R.string.copy_ok)), "SHORT");
	            		
	            	}
            	
                return true;
                
         // COMPARTILHAR
            case R.id.share:
            	
            	// The chooser lets the user pick any app that accepts plain text.
            	final Intent sendIntent = new Intent();
            	sendIntent.setAction(Intent.ACTION_SEND);
            	sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_text));
            	sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            	sendIntent.setType("text/plain");
            	
            	startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share)));
            	
				return true;
				
            case R.id.whats:
            	// setPackage sends the text straight to the messaging app named by that package
            	// id, without a chooser.
            	final Intent whatsIntent = new Intent();
            	whatsIntent.setAction(Intent.ACTION_SEND);
            	whatsIntent.setPackage("com.whatsapp");
            	whatsIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            	whatsIntent.setType("text/plain");
            	startActivity(whatsIntent);
            	
				return true;
            // FAVORITAR    
            case R.id.fav:
            	
            	// toggleFavorite reports whether the verse is now a favorite, and that choice
            	// picks the "added" or "removed" message.
            	if(noteManager.toggleFavorite(verseID))
            		appSettings.showMessage(context,
            				findViewById(android.R.id.content), String.valueOf(getResources()
            						.getText(R.string.fav_ok)), "SHORT");
            	else
            		appSettings.showMessage(context,
                			findViewById(android.R.id.content), String.valueOf(getResources()
                					.getText(R.string.fav_ok_del)), "SHORT");

            	// Reloads so the list matches the new favorite state.
            	LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
            	
            	return true;
            // MARCAR
            case R.id.mark:
            	
    			// The current background is the start color for the fade back to white.
    			final ColorDrawable verseColor = (ColorDrawable) verse.getBackground();
                int verseColorId = verseColor.getColor();
                
            	// An unmarked verse opens the picker, and the color is stored later in
            	// onColorClick; a marked verse is cleared to 0 right away and fades to white.
            	if(verseMarkId.equals("0")){            		
            		showColorPicker(verseID, position);            						            		
            	}
            	else{            		
            		
            		noteManager.setMark(verseID, 0);
            		appSettings.animateBackground(context, verse, verseColorId, whiteColor, 300, 0);
            		appSettings.showMessage(context,
                			findViewById(android.R.id.content), String.valueOf(getResources()
                					.getText(R.string.mark_ok_del)), "SHORT");
            	}

            	// This runs even when only the picker was opened; onColorClick reloads again once
            	// a color is chosen.
            	LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
            	
            	return true;
			// NOTA
            case R.id.note:
            	// The id from the ver_id column must parse as an integer, or parseInt throws.
            	noteEditor.updateNote(Integer.parseInt(verseID));
            	return true;

            default:
                // Items this screen does not handle go to the default handling.
                return super.onContextItemSelected(item);
        }
    }
	
	// CHAMA COR PICKER DE CORES
	public void showColorPicker(String id, int position) {

		// onColorClick receives only the tapped color view, so the verse id and list position
		// are handed over through preferences.
		SharedPreferences.Editor editor = prefs.edit();
		// Both keys are read back by onColorClick; the position is a list position that includes
		// the header.
		editor.putString("ver_id_color", id);
		editor.putInt("ver_position_color", position);
		editor.apply();

		// The sheet's content comes from the picker layout, and each of its color views is handled
		// by onColorClick.
		final View colorPickerView = getLayoutInflater().inflate(R.layout.certain_hearers, null);
		colorSheet = new BottomSheetDialog(this);
		colorSheet.setContentView(colorPickerView);
		colorSheet.show();

	}

	// APLICA OU REMOVE A COR ESCOLHIDA NO VERSICULO GUARDADO
	public void onColorClick(View view){

		// If nothing was stored, these defaults point to verse "1" and list position 0.
		final String id = prefs.getString("ver_id_color", "1");
		final int position = prefs.getInt("ver_position_color", 0);
		// Looks up the row view from the saved position, so it can animate without a full reload.
		final View item = appSettings.getViewByPosition(position, notesList);

		// Resolved color ints are what setMark stores, and getView later uses that stored number
		// as the row background.
		final int gray = getResources().getColor(R.color.markGray);
		final int blue = getResources().getColor(R.color.markBlue);
		final int green = getResources().getColor(R.color.markGreen);
		final int skyBlue = getResources().getColor(R.color.markSkyBlue);
		final int marineBlue = getResources().getColor(R.color.markMarineBlue);
		final int pink = getResources().getColor(R.color.markPink);
		final int yellow = getResources().getColor(R.color.markYellow);
		final int orange = getResources().getColor(R.color.markOrange);
		final int violet = getResources().getColor(R.color.markViolet);
		final int brown = getResources().getColor(R.color.markBrown);

		// The swatch's view id selects one of ten colors; an id that matches none leaves the verse
		// unchanged, but the list still reloads.
		switch (view.getId()){
			case R.id.gray:
				// When setMark returns true, the row fades from white to the color and a
				// confirmation shows; when it returns false, it fades from the color back to
				// white.
				if(noteManager.setMark(id, gray)) {
					appSettings.animateBackground(context, item, whiteColor, gray, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, gray, whiteColor, 300,
							0);
				break;
			case R.id.blue:
				if(noteManager.setMark(id, blue)) {
					appSettings.animateBackground(context, item, whiteColor, blue, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, blue, whiteColor, 300,
							0);
				break;
			case R.id.green:
				if(noteManager.setMark(id, green)) {
					appSettings.animateBackground(context, item, whiteColor, green, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, green, whiteColor, 300,
							0);
				break;
			case R.id.skyblue:
				if(noteManager.setMark(id, skyBlue)) {
					appSettings.animateBackground(context, item, whiteColor, skyBlue, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, skyBlue, whiteColor, 300,
							0);
				break;
			case R.id.marineblue:
				if(noteManager.setMark(id, marineBlue)) {
					appSettings.animateBackground(context, item, whiteColor, marineBlue, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, marineBlue, whiteColor, 300,
							0);
				break;
			case R.id.orange:
				if(noteManager.setMark(id, orange)) {
					appSettings.animateBackground(context, item, whiteColor, orange, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, orange, whiteColor, 300,
							0);
				break;
			case R.id.pink:
				if(noteManager.setMark(id, pink)) {
					appSettings.animateBackground(context, item, whiteColor, pink, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, pink, whiteColor, 300,
							0);
				break;
			case R.id.yellow:
				if(noteManager.setMark(id, yellow)) {
					appSettings.animateBackground(context, item, whiteColor, yellow, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, yellow, whiteColor, 300,
							0);
				break;
			case R.id.violet:
				if(noteManager.setMark(id, violet)) {
					appSettings.animateBackground(context, item, whiteColor, violet, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, violet, whiteColor, 300,
							0);
				break;
			case R.id.brown:
				if(noteManager.setMark(id, brown)) {
					appSettings.animateBackground(context, item, whiteColor, brown, 300,
							0);
					appSettings.showMessage(context,
							findViewById(android.R.id.content), String.valueOf(getResources()
									.getText(R.string.mark_ok)), "SHORT");
				}
				else
					appSettings.animateBackground(context, item, brown, whiteColor, 300,
							0);
		}

		// Reloads so the list picks up the stored mark, then closes the sheet if one was opened.
		view.setSelected(true);
		LoaderManager.getInstance(lifecycleOwner).restartLoader(112, null, this);
		if(colorSheet != null)
			colorSheet.dismiss();

	}
	
	// AO CLICAR EM VOLTAR NO ANDROID
	@Override
	public void onBackPressed() {		
		// The slide transition is set before super finishes the activity.
		overridePendingTransition(R.anim.slide_in_left , R.anim.slide_out_right);
		super.onBackPressed();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
     
	@Override
	public void onPause() {
		super.onPause();
	}	
		
	@Override
	public void onResume() {
		super.onResume();
		// Each resume overwrites the "ExtraData" preference with an empty string.
		prefs.edit().putString("ExtraData", "").apply();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// The up arrow finishes this screen; the item is still passed to the superclass
		// afterwards.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		// Closed before super.onDestroy, after which no listener should touch the database.
		noteManager.close();
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first result hides the overlay; later reloads find it already invisible.
		loadingOverlay.setVisibility(View.INVISIBLE);
		adapter.swapCursor(cursor);

		// A zero-row cursor keeps the spinner empty view in place and shows a long message.
		if(cursor.getCount() == 0) {
			appSettings.showMessage(context,
					findViewById(android.R.id.content), String.valueOf(getResources()
							.getText(R.string.notes_empty)), "LONG");

		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor reference so it stops reading from a cursor that the loader
		// is about to release.
		adapter.swapCursor(null);
	}
		
    @Override
   	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    	// Null projection, selection and sort order query every column and row at the notes URI;
    	// the id argument is ignored because every call uses the same loader id.
    	Uri queryUri = HundredSpoke.notsUri;
   	    return new CursorLoader(this,
				queryUri, null, null, null, null);
   	} 

}
