/*
 * Tests the background chapter downloads started by MangaHelper.startDownload, which reads the
 * book by id from BookStore. They check that at most three books download at once and that
 * cancelling one frees its slot. They also check that every finished task gives its slot back to
 * activeCount, that a page list failing partway is not kept, and that a book not flagged as
 * downloading is skipped.
 */
package com.welbeno.manga_english;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;
import com.welbeno.manga_english.common.BookStore;
import com.welbeno.manga_english.common.MangaBook;
import com.welbeno.manga_english.common.MangaHelper;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import site.SiteStandIn;

@RunWith(RobolectricTestRunner.class)
public class MangaDownloadTaskTest {
    /**
     * Prepares a book the way a download expects it: flagged as downloading, every chapter marked
     * 1, and saved.
     */
    private static MangaBook marked(MangaBook book) {
        book.downloading = true;
        for (MangaBook.Chapter chapter : book.chapters) chapter.status = 1;
        BookStore.save(book);
        return book;
    }

    /**
     * Sends an empty 404 and closes the socket. An IOException is ignored because the client may
     * already have gone.
     */
    private static void notFound(Socket s) {
        try (Socket socket = s) {
            socket.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
        } catch (IOException answered) {
        }
    }

    @Test
    public void atMostThreeRunAndCancelStartsTheNext() throws Exception {
        HttpServer site = SiteStandIn.start();
        // a local server that holds connections unanswered keeps the first three busy until released
        ServerSocket stall = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        List<Socket> held = new CopyOnWriteArrayList<>();
        AtomicBoolean released = new AtomicBoolean();
        // Accepts and holds every connection. After release, later connections are answered with a
        // 404 at once, so no task is left waiting.
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = stall.accept();
                    held.add(s);
                    if (released.get()) notFound(s);
                }
            } catch (IOException closed) {
            }
        }).start();
        // activeCount is static and may still hold counts from earlier tests, so it starts from
        // zero here.
        MangaHelper.activeCount = 0;
        try {
            for (int i = 1; i <= 3; i++) {
                MangaBook busy = Books.book("Busy" + i, 1);
                busy.chapters.get(0).url = "http://127.0.0.1:" + stall.getLocalPort() + "/1-1.html";
                marked(busy);
                MangaHelper.startDownload(busy.id);
            }
            marked(Books.book("Moon_River", 1));
            MangaHelper.startDownload("Moon_River");

            Wait.until(() -> held.size() == 3);
            // Gives a fourth download time to connect if it wrongly started; only three
            // connections may exist.
            Thread.sleep(300);
            assertEquals(3, held.size());
            assertTrue(BookStore.load("Moon_River").downloading);
            // Moon_River is queued but not started: still downloading, chapter still marked 1.
            assertEquals(1, BookStore.load("Moon_River").chapters.get(0).status);

            // Cancelling one busy book must start the waiting one.
            MangaHelper.cancelDownload("Busy1");

            Wait.until(() -> !BookStore.load("Moon_River").downloading);
            assertEquals(2, BookStore.load("Moon_River").chapters.get(0).status);
            assertTrue(new File(MangaHelper.storageDir, "Moon_River/Chapter1/1.jpg").exists());
        } finally {
            MangaHelper.cancelDownload("Busy2");
            MangaHelper.cancelDownload("Busy3");
            released.set(true);
            // Answering the held connections releases the blocked reads so the cancelled tasks can
            // end.
            for (Socket s : held) notFound(s);
            for (String busy : new String[]{"Busy1", "Busy2", "Busy3"})
                Wait.until(() -> !BookStore.load(busy).downloading);
            // Closing the server socket makes accept throw, which ends the accepting thread.
            stall.close();
            site.stop(0);
        }
    }

    @Test
    public void fourStartedAtOnceAllEndAndGiveBackTheirSlots() throws Exception {
        HttpServer site = SiteStandIn.start();
        // Compared at the end: all four tasks must give back their slots.
        int before = MangaHelper.activeCount;
        for (int i = 1; i <= 4; i++) {
            MangaBook book = Books.book("Round" + i, 1);
            // 23 images on 12 HTML pages
            book.chapters.get(0).url = "http://ninemanga.com/chapter/Silent_Harbor/1-1.html";
            MangaHelper.startDownload(marked(book).id);
        }
        for (int i = 1; i <= 4; i++) {
            String id = "Round" + i;
            Wait.until(() -> !BookStore.load(id).downloading);
            assertEquals(2, BookStore.load(id).chapters.get(0).status);
            assertTrue(new File(MangaHelper.storageDir, id + "/Chapter1/23.jpg").exists());
        }
        site.stop(0);
        // The stored flag can turn false before the count drops, so the test waits for the count
        // too.
        Wait.until(() -> MangaHelper.activeCount == before);
    }

    @Test
    public void aPageListThatFailsPartwayIsNotKept() throws Exception {
        HttpServer site = SiteStandIn.start();
        // the chapter's first HTML page lists two, the second answers 404
        site.createContext("/half/", ex -> {
            byte[] page = "<select id=page><option>1<option>2</select><div class=pic_box><img src=x></div>".getBytes();
            boolean first = ex.getRequestURI().getPath().endsWith("/1.html");
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(first ? 200 : 404, first ? page.length : -1);
            if (first) ex.getResponseBody().write(page);
            ex.close();
        });
        MangaBook book = Books.book("Half", 1);
        book.chapters.get(0).url = "http://ninemanga.com/half/1.html";
        MangaHelper.startDownload(marked(book).id);

        Wait.until(() -> !BookStore.load("Half").downloading);
        site.stop(0);
        // The chapter stays marked 1 and keeps no pages from the half-loaded list.
        assertEquals(1, BookStore.load("Half").chapters.get(0).status);
        assertTrue(BookStore.load("Half").chapters.get(0).pages.isEmpty());
    }

    @Test
    public void aBookNotDownloadingIsLeftAlone() throws Exception {
        MangaBook book = marked(Books.book("Dragon_Lady", 1));
        // Flag cleared after marking, so the stored book still has a marked chapter.
        book.downloading = false;
        BookStore.save(book);
        int before = MangaHelper.activeCount;

        MangaHelper.startDownload("Dragon_Lady");

        // Even a skipped book must leave activeCount where it was.
        Wait.until(() -> MangaHelper.activeCount == before);
        assertEquals(1, BookStore.load("Dragon_Lady").chapters.get(0).status);
        assertTrue(BookStore.load("Dragon_Lady").chapters.get(0).pages.isEmpty());
        // Nothing was written: no page list and no folder.
        assertFalse(new File(MangaHelper.storageDir, "Dragon_Lady").exists());
    }
}
