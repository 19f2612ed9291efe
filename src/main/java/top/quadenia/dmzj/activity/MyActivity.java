/*
 * Shows up to three comic cards filled from a JSON response and opens a comic's chapters through
 * MainActivity's shared bridge. onCreate binds an ActivityHandler to the current looper and sends
 * it message 1. parseDataLevel walks nested "data" objects down to the array that parseChapters
 * reads, writing each element's title, cover, completion badge and id into card rc1, rc2 or rc3
 * and the ids array, which requestChapters later indexes by card. onResume hands a pendingUrl over
 * to MainActivity and closes this screen, and onDestroy dismisses the dialog and cancels the
 * handler's task.
 */
package top.quadenia.dmzj.activity;

import app.comic.reader.manga.OpenChaptersCallback;
import app.comic.reader.manga.OfferWebPageCallback;
import app.comic.reader.manga.handler.ActivityHandler;
import app.api.MangaApi;
import app.manga.core.ui.dialog.MenuDialog;
import app.comic.reader.web.view.ComicView;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import top.quadenia.dmzjweb.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.Headers;

import kotlin.jvm.internal.Intrinsics;

public final class MyActivity extends ComicView {
    public ActivityHandler handler;
    /**
     * Consumed once by onResume: read, cleared, then forwarded.
     */
    public static String pendingUrl = null;
    public HashMap viewCache;

    /**
     * The index picks both the comic id from ids and the card passed to OfferWebPageCallback; it
     * must be 0 to 2, and before any JSON is parsed the ids still hold their defaults 0, 1 and 2.
     */
    public static final void requestChapters(MyActivity activity, String title, int index) {
        Objects.requireNonNull(activity);
        MainActivity.getWebState().openComic(title, activity.ids[index], false, new OpenChaptersCallback(activity), new OfferWebPageCallback(activity, index, title));
    }

    public MyActivity() {
        super(R.layout.activity_my, false, ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public View findCachedViewById(int id) {
        // Same lazy id cache as MainActivity's: views not found are stored as null and looked up
        // again on each call.
        if (this.viewCache == null)
            this.viewCache = new HashMap();
        View view = (View) this.viewCache.get(id);
        if (view == null)
        {
            view = this.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    /**
     * Only registers the listener; the size change happens at the next global layout, once the
     * view has a width.
     */
    public final void setSquareHeight(final View view) {
        ViewTreeObserver vto = view.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new SquareLayoutListener(view));
    }

    // Descends through nested "data" objects; the second level holds the item list
    public final boolean parseDataLevel(JsonReader jr, int i) {
        // Any exception at this depth, including one from parseChapters, is caught here, printed
        // and shown as a toast, and the method returns false; true means this object was read to
        // its end.
        boolean success = false;
        try {
            jr.beginObject();
            while (jr.hasNext()) {
                String key = jr.nextName();
                // The hash comparison is only a quick pre-test; the equals call decides. Example
                // with i = 0: {"data":{"data":[...]}} recurses once with i = 1 and the inner array
                // goes to parseChapters, while any other key's value is skipped whole.
                if (key != null && key.hashCode() == 3076010 && key.equals("data")) {
                    if (i == 1) {
                        parseChapters(jr);
                    } else {
                        // The nested call's result is not checked; it reports its own errors.
                        parseDataLevel(jr, i + 1);
                    }
                } else {
                    jr.skipValue();
                }
            }
            jr.endObject();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "分析json错误", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Array elements fill the cards in order, with i counting elements. Elements past the third
     * fill no card.
     */
    public final void parseChapters(JsonReader jr) throws IOException {
        // Names that match no branch, and matched names whose value is JSON null, fall through to
        // skipValue, which consumes the value; every branch that continues has already consumed it
        // with nextString or nextInt.
        jr.beginArray();
        int i = 0;
        while (jr.hasNext()) {
            jr.beginObject();
            while (jr.hasNext()) {
                String str = jr.nextName();
                if (str != null) {
                    int hash = str.hashCode();
                    // Each hash test is followed by an equals test on the name, so only an exact
                    // name match takes a branch.
                    if (hash != -892481550) {
                        if (hash != 3355) {
                            if (hash != 94852023) {
                                if (hash == 110371416 && str.equals("title") && jr.peek() != JsonToken.NULL) {
                                    String title = jr.nextString();
                                    TextView titleView;
                                    String tmp;
                                    // Index 0, 1, 2 selects rc1, rc2, rc3, and the chosen card's
                                    // tic text view receives the title.
                                    if (i != 0) {
                                        if (i != 1) {
                                            if (i != 2) {
                                                continue;
                                            }
                                            View card = this.findCachedViewById(R.id.rc3);
                                            Intrinsics.checkNotNullExpressionValue(card, "rc3");
                                            titleView = (TextView) card.findViewById(R.id.tic);
                                            tmp = "rc3.tic";
                                        } else {
                                            View card = this.findCachedViewById(R.id.rc2);
                                            Intrinsics.checkNotNullExpressionValue(card, "rc2");
                                            titleView = (TextView) card.findViewById(R.id.tic);
                                            tmp = "rc2.tic";
                                        }
                                    } else {
                                        View card = this.findCachedViewById(R.id.rc1);
                                        Intrinsics.checkNotNullExpressionValue(card, "rc1");
                                        titleView = (TextView) card.findViewById(R.id.tic);
                                        tmp = "rc1.tic";
                                    }
                                    Intrinsics.checkNotNullExpressionValue(titleView, tmp);
                                    titleView.setText(title);
                                    continue;
                                }
                            } else if (str.equals("cover") && jr.peek() != JsonToken.NULL) {
                                String cover = jr.nextString();
                                RequestBuilder<Drawable> request;
                                View card;
                                if (i != 0) {
                                    if (i != 1) {
                                        if (i != 2) {
                                            continue;
                                        }
                                        RequestManager requestManager = Glide.with(this.getApplicationContext());
                                        MangaApi holder = MangaApi.INSTANCE;
                                        Headers headers = holder.getRefererHeaders();
                                        // Each cover is fetched as a GlideUrl carrying the headers
                                        // from MangaApi.getRefererHeaders, into the chosen card's
                                        // imic image.
                                        request = requestManager.load(new GlideUrl(cover, headers));
                                        card = this.findCachedViewById(R.id.rc3);
                                        Intrinsics.checkNotNullExpressionValue(card, "rc3");
                                    } else {
                                        RequestManager requestManager = Glide.with(this.getApplicationContext());
                                        MangaApi holder = MangaApi.INSTANCE;
                                        Headers headers = holder.getRefererHeaders();
                                        request = requestManager.load(new GlideUrl(cover, headers));
                                        card = this.findCachedViewById(R.id.rc2);
                                        Intrinsics.checkNotNullExpressionValue(card, "rc2");
                                    }
                                } else {
                                    RequestManager requestManager = Glide.with(this.getApplicationContext());
                                    MangaApi holder = MangaApi.INSTANCE;
                                    Headers headers = holder.getRefererHeaders();
                                    request = requestManager.load(new GlideUrl(cover, headers));
                                    card = this.findCachedViewById(R.id.rc1);
                                    Intrinsics.checkNotNullExpressionValue(card, "rc1");
                                }
                                request.into((ImageView) card.findViewById(R.id.imic));
                                continue;
                            }
                        } else if (str.equals("id") && jr.peek() != JsonToken.NULL) {
                            int id = jr.nextInt();
                            // The bound check keeps a fourth or later element from writing past
                            // the three slots; with four elements the last id is read and
                            // discarded.
                            if (i < this.ids.length) this.ids[i] = id;
                            continue;
                        }
                    } else if (str.equals("status") && jr.peek() != JsonToken.NULL) {
                        // The badge is only made visible on a match; this method never hides it,
                        // so a badge shown earlier stays shown.
                        if (Intrinsics.areEqual(jr.nextString(), "已完结")) {
                            View badge;
                            String tmp;
                            if (i != 0) {
                                if (i != 1) {
                                    if (i != 2) {
                                        continue;
                                    }
                                    View card = this.findCachedViewById(R.id.rc3);
                                    Intrinsics.checkNotNullExpressionValue(card, "rc3");
                                    badge = card.findViewById(R.id.sgnic);
                                    tmp = "rc3.sgnic";
                                } else {
                                    View card = this.findCachedViewById(R.id.rc2);
                                    Intrinsics.checkNotNullExpressionValue(card, "rc2");
                                    badge = card.findViewById(R.id.sgnic);
                                    tmp = "rc2.sgnic";
                                }
                            } else {
                                View card = this.findCachedViewById(R.id.rc1);
                                Intrinsics.checkNotNullExpressionValue(card, "rc1");
                                badge = card.findViewById(R.id.sgnic);
                                tmp = "rc1.sgnic";
                            }
                            Intrinsics.checkNotNullExpressionValue(badge, tmp);
                            badge.setVisibility(View.VISIBLE);
                        }
                        continue;
                    }
                }

                jr.skipValue();
            }

            // The index advances once per array element, whatever keys it held.
            i++;
            jr.endObject();
        }
        jr.endArray();
    }

    @Override
    public void onResume() {
        super.onResume();
        String pending = pendingUrl;
        // Clearing before use means the URL is handled by one resume only.
        pendingUrl = null;
        if (pending != null) {
            MainActivity.targetUrl = pending;
            final Handler mainHandler = MainActivity.mainHandler;
            // targetUrl is set before message 3 is posted; nothing is posted if MainActivity's
            // handler has not been created yet, and this screen finishes either way.
            if (mainHandler != null) mainHandler.sendEmptyMessage(3);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looper.myLooper is null on a thread without a looper, so this must run on a looper
        // thread such as the main thread; the check throws otherwise.
        Looper looper = Looper.myLooper();
        Intrinsics.checkNotNull(looper);
        Intrinsics.checkNotNullExpressionValue(looper, "Looper.myLooper()!!");
        ActivityHandler created = new ActivityHandler(this, looper);
        handler = created;
        if (created != null) {
            created.sendEmptyMessage(1);
        }
    }

    /**
     * Slots for cards rc1 to rc3, overwritten by parseChapters with the parsed ids.
     */
    public Integer[] ids = new Integer[]{0, 1, 2};
    public MenuDialog dialog;

    @Override
    public void onDestroy() {
        // The dialog is dismissed and its reference dropped before super.onDestroy, so it does not
        // outlive the activity.
        Dialog shown = this.dialog;
        if (shown != null) {
            shown.dismiss();
        }

        this.dialog = null;
        // A cancelled list task loads no further page.
        if (handler != null && handler.task != null) handler.task.cancelled = true;
        super.onDestroy();
    }
}
