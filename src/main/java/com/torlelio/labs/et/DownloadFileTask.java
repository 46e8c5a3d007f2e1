package com.torlelio.labs.et;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Pobiera plik z okreœlonego adresu, w razie niepowodzenia próbuje powtórzyæ
 * pobieranie z kolejnych opcjonalnych adresów. Rozpakowuje zawartoœæ pobranego
 * pliku.
 * <p>
 * W razie niepowodzenia pobierania obiekt {@link TaskResult} zawiera kod
 * b³êdu {@link #DOWNLOAD_FAILURE}, w razie
 * niepowodzenia rozpakowywania &ndash; {@link #UNZIPPING_FAILURE}.
 * <p>
 * Uwaga: obiekt klasy nie nadaje siê do ponownego u¿ycia poprzez zmianê
 * adresów i innych parametrów.
 */
public class DownloadFileTask extends AsyncTask<Void, Integer, Void> implements ITask {

    /**
     * Error code stored in the TaskResult when no server yields the file; with UNZIPPING_FAILURE
     * it is the only non-null code this class produces.
     */
    public static final String DOWNLOAD_FAILURE = "DOWNLOAD_FAILURE";

    public static final String UNZIPPING_FAILURE = "UNZIPPING_FAILURE";

    private ITaskProgressListener listener;
    private String[] serversListAddresses;
    private String[] defaultServers;
    private String filename;
    private Context context;
    private TaskResult result;

    /**
     * @param serversListAddresses tablica z adresami plików zawieraj¹cymi listê serwerów,
     *                             z których mo¿na pobraæ plik
     * @param defaultServers       tablica z domyœlnymi serwerami, z których mo¿na pobraæ plik
     *                             (w razie niepowodzenia wywo³ania adresów z <tt>serversListAddresses</tt>)
     * @param filename             nazwa pliku zip, który ma zostaæ pobrany
     * @param context              obiekt interfejsu u¿ytkownika
     */
    public DownloadFileTask(String[] serversListAddresses, String[] defaultServers, String filename,
                            Context context) {
        this.serversListAddresses = serversListAddresses;
        this.defaultServers = defaultServers;
        this.filename = filename;
        this.context = context;
    }

    public void start() {
        this.execute((Void) null);
    }

    public void cancelTask(boolean mayInterruptIfRunning) {
        this.cancel(mayInterruptIfRunning);
    }

    /**
     * AsyncTask skips onPostExecute after a cancel, so dropping the listener means a cancelled
     * task never reports a result.
     */
    protected void onCancelled() {
        this.listener = null;
    }

    protected Void doInBackground(Void... params) {
        boolean success = false; //informuje o tym czy pobieranie sie powiodlo
        boolean cancelled = false;
        if (listener != null)
            listener.onProgress(null, 0);

        // Lists are tried in order and the first one with at least one non-blank line wins. A list
        // that downloads but holds only blank lines counts as a failure, just like a network
        // error.
        List<String> servers = null;
        for (String serversListAddress : serversListAddresses) {
            servers = this.downloadServersList(serversListAddress);
            if (servers == null || servers.size() == 0) {
                if (this.isCancelled()) {
                    // No zip has been written yet, so the file has nothing to delete.
                    this.context = null; //brak dalszego dzialania
                    return null;
                }
                continue;
            }
            break;
        }
        if (servers == null || servers.size() == 0) {
            // Arrays.asList is backed by defaultServers, so the shuffle below reorders the
            // caller's array in place.
            servers = Arrays.asList(this.defaultServers);
        }
        Collections.shuffle(servers); //losuj server, z którego chcemy pobrac zawarosc
        for (String server : servers) {
            String serverName = server;
            if (!server.endsWith("/"))
                serverName += "/";
            serverName += this.filename;
            success = downloadZip(serverName);
            // Cancellation is checked only after a failed attempt. A successful download ends the
            // loop anyway.
            if (!success && this.isCancelled()) {
                cancelled = true;
                break;
            }
            if (success)
                break;
        }
        // After a cancel, result stays null, and setListener and onPostExecute treat that as no
        // result.
        if (!cancelled) {
            if (!success) {
                this.result = new TaskResult(true, false, DOWNLOAD_FAILURE);
            } else if (!unzip(this.filename)) {
                this.result = new TaskResult(true, false, UNZIPPING_FAILURE);
            } else {
                this.result = new TaskResult(true, true, null);
            }
        }
        // Runs on every path except the early return above, so a partial or already unpacked zip
        // never stays in private storage.
        context.deleteFile(this.filename);
        this.context = null;
        return null;
    }

    /**
     * Pobiera listê serwerów znajduj¹cych siê w pliku tekstowym wystawionym na
     * okreœlonym adresie.
     *
     * @param serversListAddressP adres pliku, w którym wpisane s¹ adresy z serwerami
     * @return nazwy serwerów z poprawnie pobranego listy lub <b>null</b> w razie blêdu
     */
    private List<String> downloadServersList(String serversListAddressP) {
        BufferedReader reader = null;
        List<String> servers = new ArrayList<String>();

        try {
            URL url = new URL(serversListAddressP);
            URLConnection connection = url.openConnection();
            // Each list address may take up to 5 s to connect plus 5 s per stalled read before the
            // next one is tried.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Lines are kept untrimmed, so trailing spaces end up in the server URL.
                if (line.length() > 0)
                    servers.add(line);
            }
            return servers;
        } catch (IOException e) {
            return null;
        } finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
            }
        }

    }

    /**
     * Pobiera plik ze wskazanego adresu.
     *
     * @param address adres pliku, który chcemy pobraæ
     * @return <b>true</b> je¿eli pobieranie sie powiod³o, <b>false</b> w
     * przeciwnym razie z powodu np. braku po³¹czenia z serwerem,
     * braku pliku
     */
    private boolean downloadZip(String address) {
        InputStream input = null;
        OutputStream output = null;
        boolean success = false;
        try {
            URL url = new URL(address);
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();
            // This is -1 when the server sends no length, and then no percentage is reported.
            int zipLength = connection.getContentLength();
            // this will be useful so that you can show a typical 0-100%
            // progress bar
            input = new BufferedInputStream(url.openStream());
            // MODE_PRIVATE truncates, so each server attempt overwrites what an earlier failed
            // attempt left behind.
            output = context.openFileOutput(filename, Context.MODE_PRIVATE);

            byte data[] = new byte[10240];
            long total = 0;
            int count;
            boolean cancelled = false;
            while ((count = input.read(data)) != -1) {
                if (this.isCancelled()) {
                    cancelled = true;
                    break;
                }
                total += count;
                // publishing the progress....
                if (listener != null && zipLength > 0)
                    listener.onProgress(null, (int) (total * 100 / zipLength));
                output.write(data, 0, count);
            }
            output.flush();
            output.close();
            input.close();
            // A cancelled loop still leaves a partial file. It is reported as a failure and
            // deleted by doInBackground.
            if (!cancelled)
                success = true;
            else
                success = false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (input != null)
                    input.close();
            } catch (IOException e) {
            }
            try {
                if (output != null)
                    output.close();
            } catch (IOException e) {
            }
        }
        return success;
    }

    /**
     * Wypakowuje pobrany plik ZIP.
     *
     * @param filename nazwa pobranego pliku ZIP.
     * @return <b>true</b> je¿eli rozpakowywanie siê powiod³o, <b>false</b> w
     * przeciwnym razie (np. plik nie by³ poprawnym ZIP-em)
     */
    private boolean unzip(String filename) {
        boolean success = true;
        ZipInputStream zip = null;
        FileOutputStream fout = null;
        try {
            InputStream in = context.openFileInput(filename);
            zip = new ZipInputStream(in);
            ZipEntry entry = null;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory())
                    continue;
                // "a/b/c.txt" becomes [a, b, c.txt]: every part but the last is created as a
                // folder under getFilesDir, and the last is the file.
                List<String> dirs = new ArrayList<String>(Arrays.asList(entry.getName().split("/")));

                // odrzuc wpisy wychodzace poza katalog plikow aplikacji
                if (dirs.contains("..")) {
                    success = false;
                    break;
                }

                File f = context.getFilesDir();
                int i = 0;
                while (i < (dirs.size() - 1)) {
                    f = new File(f, dirs.get(i));
                    if (!f.isDirectory()) {
                        boolean made = f.mkdir();
                        if (!made)
                            success = false;
                    }
                    if (!success)
                        break;
                    i++;
                }
                if (!success)
                    break;

                fout = new FileOutputStream(new File(f, dirs.get(i)));
                int count;
                byte[] bytes = new byte[1024];
                // ZipInputStream returns -1 at the end of the current entry, so this copies
                // exactly one entry.
                while ((count = zip.read(bytes)) > 0) {
                    fout.write(bytes, 0, count);
                }
                zip.closeEntry();
                fout.close();
            }
        } catch (Exception e) {
            success = false;
        } finally {
            try {
                if (zip != null)
                    zip.close();
            } catch (IOException e) {
            }
            try {
                if (fout != null)
                    fout.close();
            } catch (IOException e) {
            }
        }
        return success;
    }

    /**
     * A listener attached mid-run, for example after the activity is recreated, gets the title at
     * once, and it gets the stored result if the task is already done; both fields are then
     * cleared, so onPostExecute does not deliver it again. context is null once doInBackground
     * returns, so the title is not re-sent after that.
     */
    public void setListener(ITaskProgressListener listener) {
        this.listener = listener;
        if (listener != null) {
            if (this.context != null)
                listener.onProgress(this.context.getString(R.string.drills_downloadingTitle), 0);
            if (this.result != null) {
                if (this.result.isCompleted()) {
                    listener.onComplete(this.result);
                    this.result = null;
                    this.listener = null;
                }
            }
        }
    }

    protected void onPostExecute(Void v) {
        // With no listener attached, the result is kept so a later setListener can deliver it.
        // After delivery both fields are cleared, so this path reports only once.
        if (this.listener != null) {
            this.listener.onComplete(this.result);
            this.result = null;
            this.listener = null;
        }
    }

}
