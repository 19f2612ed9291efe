/*
 * Sends a byte-array result to one of seven handlers, chosen by the kind fixed at construction, so
 * one Function1 class can serve as the callback for several requests. Kind 0 Base64-decodes and
 * RSA-decrypts the bytes before passing them to a consumer. Kind 3 parses a JSON list of comics
 * into cards on a ChapterListTask's panel and writes to the shared MainActivity.webState. The
 * other kinds forward the bytes to their target. Any throwable from a handler, checked or not,
 * leaves invoke through rethrow without being wrapped.
 */
package unnamed;

import android.app.Activity;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import javax.crypto.Cipher;

import app.comic.web.bridge.ComicDownloader;
import app.web.bridge.ComicJsBridge;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;
import app.comic.web.bridge.ComicLoadRequest;
import app.comic.web.bridge.ProbeRequest;
import app.fetch.RsaKeys;
import app.comic.web.panel.ChapterCardRunnable;
import app.comic.web.panel.ChapterPanel;
import app.comic.web.panel.task.ChapterListTask;
import top.quadenia.dmzj.activity.MainActivity;
import top.quadenia.dmzj.ui.view.MangaCardView;
import top.quadenia.dmzjweb.R;

/**
 * Handles one byte-array result according to kind, and target must be the type that kind expects:
 * kinds 0, 1 and 2 expect a consumer, 3 a ChapterListTask, 4 a ProbeRequest, 5 a ComicDownloader
 * and 6 a ComicLoadRequest. A mismatched target fails with ClassCastException inside invoke.
 */
public final class ResponseHandler extends Lambda<Unit> implements Function1<byte[], Unit> {
    /**
     * Selects the branch in invoke; only values 0 to 6 are handled.
     */
    public final int kind;
    /**
     * Cast to the expected type again at each use, so a wrong type only shows up when invoke runs.
     */
    public final Object target;

    public ResponseHandler(int kind, Object obj) {
        // Arity 1 for the Kotlin Lambda base, matching the single byte[] parameter.
        super(1);
        this.kind = kind;
        this.target = obj;
    }

    @Override
    public final Unit invoke(byte[] obj) {
        try {
            switch (this.kind) {
                case 0: {
                    byte[] bufs = (byte[]) obj;
                    Function1<? super byte[], Unit> valueConsumer = (Function1) this.target;
                    byte[] retval;
                    // Null input skips decryption, and the consumer receives null.
                    if (bufs != null) {
                        Cipher enc = Cipher.getInstance("RSA");
                        // A failure in getInstance or init is
                        // outside the inner catch, so it goes to rethrow instead of giving the
                        // consumer null.
                        enc.init(Cipher.DECRYPT_MODE, RsaKeys.privateKey);
                        try {
                            // the Base64 payload is decrypted in blocks of 128 bytes
                            byte[] debuf = Base64.decode(bufs, Base64.DEFAULT);
                            // Example: 300 decoded bytes give times 2 and remainder 44, so bytes
                            // 0–128 and 128–256 are decrypted in the loop and the last 44 in the
                            // tail step, with each plaintext block appended to retval in order.
                            int times = debuf.length / 128;
                            int remainder = debuf.length % 128;
                            retval = new byte[0];
                            for (int i = 0; i < times; i++) {
                                byte[] crypt = ArraysKt.copyOfRange(debuf, i * 128, (i + 1) * 128);
                                // The same Cipher serves every block because doFinal returns it to
                                // its initialized state after each call.
                                byte[] bufe = enc.doFinal(crypt);
                                retval = ArraysKt.plus(retval, bufe);
                            }
                            if (remainder > 0) {
                                byte[] lastCrypt = ArraysKt.copyOfRange(debuf, times * 128, debuf.length);
                                byte[] lastBufe = enc.doFinal(lastCrypt);
                                retval = ArraysKt.plus(retval, lastBufe);
                            }
                        } catch (Exception e) {
                            // Bad Base64 or a failed block decryption gives the consumer null
                            // instead of partial output.
                            e.printStackTrace();
                            retval = null;
                        }
                    } else {
                        retval = null;
                    }
                    valueConsumer.invoke(retval);
                    return Unit.INSTANCE;
                }
                case 1: {
                    // Kinds 1 and 2 pass the bytes, including null, to the consumer unchanged.
                    byte[] bytes = (byte[]) obj;
                    ((Function1) this.target).invoke(bytes);
                    return Unit.INSTANCE;
                }
                case 2: {
                    byte[] bytes = (byte[]) obj;
                    ((Function1) this.target).invoke(bytes);
                    return Unit.INSTANCE;
                }
                case 3: {
                    byte[] bytes = (byte[]) obj;
                    // Null bytes skip parsing, but the page still advances and the task is still
                    // marked done below.
                    if (bytes != null) {
                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        InputStreamReader isr = new InputStreamReader(bais, Charsets.UTF_8);
                        JsonReader jsonReader = new JsonReader(isr);
                        jsonReader.beginArray();
                        while (jsonReader.hasNext()) {
                            // Cancellation is checked before each entry, and returning here leaves
                            // page and done as they were.
                            if (((ChapterListTask) this.target).cancelled) {
                                return Unit.INSTANCE;
                            }
                            jsonReader.beginObject();
                            // Defaults for a missing or null key: empty status, id -1, the literal
                            // name text null, image URL http, unread, and an empty update time.
                            String status = "";
                            int comicId = -1;
                            String name = "null";
                            String headImageUrl = "http";
                            int readFlag = 0;
                            String updateTime = "";
                            while (jsonReader.hasNext()) {
                                String key = jsonReader.nextName();
                                if (key != null) {
                                    // Each key is matched by its hashCode and then confirmed with
                                    // equals, so a different key with the same hash falls through
                                    // to skipValue.
                                    switch (key.hashCode()) {
                                        case -1868208828:
                                            if (key.equals("sub_img") && jsonReader.peek() != JsonToken.NULL) {
                                                headImageUrl = jsonReader.nextString();
                                                continue;
                                            }
                                            break;
                                        case -1372778604:
                                            if (key.equals("sub_readed") && jsonReader.peek() != JsonToken.NULL) {
                                                readFlag = jsonReader.nextInt();
                                                continue;
                                            }
                                            break;
                                        case -1276645464:
                                            if (key.equals("sub_update") && jsonReader.peek() != JsonToken.NULL) {
                                                updateTime = jsonReader.nextString();
                                                continue;
                                            }
                                            break;
                                        case -892481550:
                                            if (key.equals("status") && jsonReader.peek() != JsonToken.NULL) {
                                                status = jsonReader.nextString();
                                                continue;
                                            }
                                            break;
                                        case 3355:
                                            if (key.equals("id") && jsonReader.peek() != JsonToken.NULL) {
                                                comicId = jsonReader.nextInt();
                                                continue;
                                            }
                                            break;
                                        case 3373707:
                                            if (key.equals("name") && jsonReader.peek() != JsonToken.NULL) {
                                                name = jsonReader.nextString();
                                                continue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // unknown keys and null values are skipped
                                jsonReader.skipValue();
                            }
                            jsonReader.endObject();
                            ComicJsBridge webState = MainActivity.webState;
                            // The shared webState is overwritten for each entry, so after the loop
                            // it holds the last entry's id.
                            webState.comicId = comicId;
                            webState.resumeFlag = false;
                            ChapterPanel chapterPanel = ((ChapterListTask) this.target).panel();
                            int cardStatus;
                            // With statusFromTitle true, a status equal to the fixed text gives 1
                            // and any other status gives 0; otherwise the status comes from
                            // webState's hidden flags.
                            if (!((ChapterListTask) this.target).statusFromTitle) {
                                ComicJsBridge comicJsBridge = MainActivity.webState;
                                cardStatus = comicJsBridge.getHiddenFlags();
                            } else {
                                cardStatus = status.equals("已完结") ? 1 : 0;
                            }
                            // Only readFlag 1 counts as read; 0 or any other number does not.
                            boolean haveRead = readFlag == 1;
                            // A newline and a fixed label come before the update time, so a
                            // missing update time leaves just the label.
                            String append = "\n最新" + updateTime;
                            chapterPanel.reset();
                            Activity activity = chapterPanel.activity;
                            // Without an activity or an inflater, the entry is still parsed and
                            // webState still updated, but no card is built.
                            if (activity != null) {
                                LayoutInflater inflater = activity.getLayoutInflater();
                                if (inflater != null) {
                                    LinearLayout myLl = (LinearLayout) chapterPanel.activity.findViewById(R.id.mydll);
                                    LinearLayout ltBtn = (LinearLayout) myLl.findViewById(R.id.ltbtn);
                                    View inflate = inflater.inflate(R.layout.card_surface, ltBtn, false);
                                    if (inflate == null) {
                                        // continue moves on to the next array entry and builds no
                                        // card for this one.
                                        continue;
                                    }
                                    MangaCardView cardView = (MangaCardView) inflate.findViewById(R.id.cic);
                                    cardView.setName(name);
                                    cardView.setHeadImageUrl(headImageUrl);
                                    cardView.setComicId(comicId);
                                    cardView.setStatus(cardStatus);
                                    cardView.setHaveRead(haveRead);
                                    cardView.setAppend(append);
                                    // The same values are set on the card here and passed again to
                                    // ChapterCardRunnable, which is posted to the UI thread.
                                    cardView.setIndex(chapterPanel.count - 1);
                                    chapterPanel.activity.runOnUiThread(new ChapterCardRunnable(inflate, chapterPanel, name, headImageUrl, comicId, cardStatus, haveRead, append));
                                }
                            }
                        }
                        jsonReader.endArray();
                        jsonReader.close();
                    }
                    ChapterListTask chapterListTask = (ChapterListTask) this.target;
                    // The page advances and done is set after a full parse or null input, never
                    // after cancellation.
                    chapterListTask.page = chapterListTask.page + 1;
                    chapterListTask.done = true;
                    return Unit.INSTANCE;
                }
                case 4: {
                    // Kinds 4 to 6 pass the bytes, possibly null, to the target's bridge or
                    // callback, along with the options stored on the request.
                    byte[] it = (byte[]) obj;
                    ((ProbeRequest) this.target).bridge.probeStructureVersion(it, ((ProbeRequest) this.target).format);
                    return Unit.INSTANCE;
                }
                case 5: {
                    byte[] it = (byte[]) obj;
                    ((ComicDownloader) this.target).callback.invoke(it);
                    return Unit.INSTANCE;
                }
                case 6: {
                    byte[] it = (byte[]) obj;
                    ((ComicLoadRequest) this.target).bridge.loadComic(it, ((ComicLoadRequest) this.target).force, ((ComicLoadRequest) this.target).done, ((ComicLoadRequest) this.target).failed);
                    return Unit.INSTANCE;
                }
                default:
                    // Any other kind throws NullPointerException, which then goes through rethrow
                    // like every other error.
                    throw null;
            }
        } catch (Throwable thrown) {
            // rethrow always throws, so this throw is never reached and only satisfies the
            // compiler. Checked exceptions therefore leave invoke unwrapped.
            throw rethrow(thrown);
        }
    }

    // passes checked exceptions on unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets a checked exception be thrown from a method that does not
        // declare it, so the RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
