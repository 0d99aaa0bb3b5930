/*
 * Exercises the helper classes directly, without MainActivity: sentence splitting and length
 * limits, the JSON-to-ResponsesInfo conversion, file MD5s, the file list adapter and its row
 * spacing, RadioTab styling and ToastUtil. The RecyclerView tests share laidOut, which runs a real
 * measure and layout pass so that rows are bound and decorated before they are read.
 */
package com.dravoro.translationpen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.nordevo.vtble.FileItem;

import com.dravoro.translationpen.api.RequestUtil;
import com.dravoro.translationpen.api.ResponsesInfo;
import com.dravoro.translationpen.base.FileUtil;
import com.dravoro.translationpen.base.FilelistAdpter;
import com.dravoro.translationpen.base.ToastUtil;
import com.dravoro.translationpen.base.VerticalItemDecoration;
import com.dravoro.translationpen.radiotab.RadioTab;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

/** The public helper classes, each through itself. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void breakUpSentenceSplitsAtSentenceEndsAndLimitsThePieces() {
        // Pieces end after a comma, period or exclamation mark, and a newline is a piece of its
        // own.
        String[] pieces = BreakUpSentence.splitSentence("Hi, there. Ok!\nEnd");
        assertArrayEquals(new String[] {"Hi,", " there.", " Ok!", "\n", "End"}, pieces);
        // 'Hi,' and ' there.' together are 10 characters, so under a limit of 10 they stay apart
        // and under 11 they join; a newline joins the piece before it and ends the chunk, so 'End'
        // never joins ' Ok!\n'.
        assertEquals(List.of("Hi,", " there.", " Ok!\n", "End"), BreakUpSentence.limitNumber(pieces, 10));
        assertEquals(List.of("Hi, there.", " Ok!\n", "End"), BreakUpSentence.limitNumber(pieces, 11));
        // A piece longer than the limit is cut into 10-character chunks, and its remainder 'uvw.'
        // is not joined with the next piece 'Yes.', although together they are only 8 characters.
        assertEquals(List.of("abcdefghij", "klmnopqrst", "uvw.", "Yes."),
                BreakUpSentence.limitNumber(BreakUpSentence.splitSentence("abcdefghijklmnopqrstuvw.Yes."), 10));
        // Empty input still gives one empty chunk, not an empty list.
        assertEquals(List.of(""), BreakUpSentence.limitNumber(BreakUpSentence.splitSentence(""), 10));
    }

    @Test
    public void jsonToResponsesInfoJoinsTranslationsOrReportsBrokenJson() {
        ResponsesInfo good = RequestUtil.JsonToResponsesInfo(
                "{\"data\":{\"translations\":[{\"translatedText\":\"a\"},{\"translatedText\":\"b\"}]}}");
        assertEquals(200, good.getCode());
        assertTrue(good.isOk());
        // Each translatedText is joined with a newline, in array order.
        assertEquals("a\nb", good.getData());

        ResponsesInfo broken = RequestUtil.JsonToResponsesInfo("{\"error\":");
        assertEquals(-1, broken.getCode());
        assertFalse(broken.isOk());
        // Unparseable JSON gives code -1, with the raw input as the message and no data.
        assertEquals("{\"error\":", broken.getMessage());
        assertNull(broken.getData());
    }

    @Test
    public void getFileMD5IsTheDigestOfTheFile() throws Exception {
        File file = folder.newFile("abc.txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        // The digest is 32 lowercase hexadecimal digits; rewriting the same file shows that it
        // follows the current content.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileUtil.getFileMD5(file));
        Files.write(file.toPath(), "a".getBytes(StandardCharsets.US_ASCII));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", FileUtil.getFileMD5(file));
        // A directory cannot be read as a file, so the result is null.
        assertNull(FileUtil.getFileMD5(folder.getRoot()));
    }

    private static RecyclerView laidOut(RecyclerView.Adapter<?> adapter, RecyclerView.ItemDecoration decoration) {
        RecyclerView list = new RecyclerView(Host.app());
        list.setLayoutManager(new LinearLayoutManager(Host.app()));
        if (decoration != null) {
            list.addItemDecoration(decoration);
        }
        list.setAdapter(adapter);
        // The RecyclerView creates and binds rows only after an exact 480 by 800 measure and a
        // layout; before that it has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    /**
     * Rows that have only a file name set.
     */
    private static FilelistAdpter adapterOf(String... names) {
        List<FileItem> items = new ArrayList<>();
        for (String name : names) {
            FileItem item = new FileItem();
            item.setFileName(name);
            items.add(item);
        }
        FilelistAdpter adapter = new FilelistAdpter();
        adapter.setData(items);
        return adapter;
    }

    @Test
    public void filelistAdpterBindsNamesAndReportsTheClickedRow() {
        FilelistAdpter adapter = adapterOf("one.txt", "two.txt");
        List<Integer> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(clicked::add);
        RecyclerView list = laidOut(adapter, null);
        assertEquals(2, list.getChildCount());
        assertEquals("two.txt", ((TextView) list.getChildAt(1).findViewById(R.id.item_oid_tv_bookname)).getText().toString());
        // The listener receives the adapter position of the clicked row.
        list.getChildAt(1).performClick();
        assertEquals(List.of(1), clicked);
    }

    @Test
    public void verticalItemDecorationSpacesEveryRowButTheFirst() {
        RecyclerView list = laidOut(adapterOf("a", "b", "c"), new VerticalItemDecoration(8));
        RecyclerView.LayoutManager manager = list.getLayoutManager();
        // The decoration adds no gap above the first row and 8 px above every other row.
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(0)));
        assertEquals(8, manager.getTopDecorationHeight(list.getChildAt(1)));
        assertEquals(8, manager.getTopDecorationHeight(list.getChildAt(2)));
    }

    @Test
    public void radioTabChecksTheFirstTabAndShowsCheckedAndUncheckedApart() {
        RadioTab tabs = new RadioTab(Host.app());
        new FrameLayout(Host.app()).addView(tabs);
        tabs.addTab("Files");
        tabs.addTab("Records", "tag");
        RadioButton first = (RadioButton) tabs.getChildAt(0);
        RadioButton second = (RadioButton) tabs.getChildAt(1);
        // The first tab added is checked without any click.
        assertTrue(first.isChecked());
        assertFalse(second.isChecked());
        // The second argument of addTab is kept in the RadioTab.Tab that serves as the button's
        // tag.
        assertEquals("tag", ((RadioTab.Tab) second.getTag()).getTag());
        assertEquals(Host.app().getColor(R.color.purple_500), first.getCurrentTextColor());
        assertTrue(first.getCurrentTextColor() != second.getCurrentTextColor());
        // The checked state's background is a LayerDrawable and the unchecked one is not.
        assertTrue(first.getBackground().getCurrent() instanceof LayerDrawable);
        assertFalse(second.getBackground().getCurrent() instanceof LayerDrawable);
    }

    @Test
    public void toastUtilShowsItsText() {
        ToastUtil.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }
}
