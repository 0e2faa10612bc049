/*
 * Sends one event payload as a signed HTTPS POST and returns the verified response body, or an
 * empty string when the call fails. makeNetworkCall writes the payload, gzipped when enabled and
 * large enough. On a 200 it reads the body through readInputStreamToString, and during unit
 * testing readMockResponse may swap in a bundled mock. It then checks the server's Ph signature
 * and splices two response headers into the JSON. Connection-type failures record a retry reason
 * and queue the event, while other failures only call the event's network error handler.
 */
package io.pelradex.sdk.network;

import android.content.Context;

import io.pelradex.sdk.PelradexSDK;
import io.pelradex.sdk.config.internal.PelradexConfigManager;
import io.pelradex.sdk.encryption.message.MessagePH;
import io.pelradex.sdk.social.SocialManager;
import io.pelradex.sdk.utils.logging.LoggingUtil;
import io.pelradex.sdk.utils.other.GZIPCompression;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * The NetworkCall class makes the actual network call to the provided NetworkApi object.
 * After making the call, based on the given status code of the response the appropriate steps
 * are taken.
 */
public class NetworkCall {
    /**
     * Checked exception that routes signature failures and non-retryable HTTP codes into the one
     * catch branch that clears the response and calls the event's error handler.
     */
    static class PelradexHttpException extends Exception {
        PelradexHttpException(String message) {
            super(message);
        }
    }

    /**
     * The body is kept only on the 200 path. A 401 returns an empty string after SocialManager
     * gets the error body, and a null read result is mapped to "" on return.
     */
    static String makeNetworkCall(Context context, NetworkApi networkApi)
    {
        String responseString = "";
        HttpsURLConnection connection = null;
        int responseCode = 0;
        String response = null;
        try {
            connection = (HttpsURLConnection) new URL(networkApi.getApiUrl()).openConnection();
            connection.setRequestMethod("POST");
            // Connecting may take up to 4 s and each read up to 8 s; exceeding either raises
            // SocketTimeoutException, which the first catch records as "sockettimeout" and queues.
            connection.setReadTimeout(8000);
            connection.setConnectTimeout(4000);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            LoggingUtil.d("****REQUESTING URL*****: " + networkApi.getApiUrl());
            String payload = networkApi.getEventPayload();

            // The Ph request header is derived from the uncompressed payload string plus the
            // package name and SDK UID, so it must come from the same string written below.
            connection.setRequestProperty("Ph", MessagePH.generate(payload,
                    PelradexSDK.getInstance(context).getApplicationPackageName(),
                    PelradexSDK.getInstance(context).getPelradexUID()));

            // Compression needs both the config flag and a UTF-8 byte length strictly above the
            // threshold; with a threshold of 1000, a 1000-byte payload goes plain and a 1001-byte
            // one is gzipped.
            boolean shouldCompress = PelradexConfigManager.getInstance(context).spil.gzipCompression
                    && payload.getBytes("UTF-8").length > PelradexConfigManager.getInstance(context).spil
                    .compressionThreshold;
            if (shouldCompress) {
                LoggingUtil.d("Compression used for event.");
                // The header is set before getOutputStream, because request properties can no
                // longer be changed once the connection has started sending.
                connection.setRequestProperty("Content-Encoding", "gzip");
                BufferedOutputStream bufferOutput = new BufferedOutputStream(connection.getOutputStream());
                bufferOutput.write(GZIPCompression.compress(payload));
                bufferOutput.flush();
                bufferOutput.close();
            } else {
                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(payload);
                writer.flush();
                writer.close();
                outputStream.close();
            }

            // Network failures during the write or while waiting for this code surface as the
            // socket exceptions handled in the first catch.
            responseCode = connection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                responseString = readInputStreamToString(connection);

                // In unit tests a bundled mock replaces the body before verification, so the Ph
                // check runs against the mock text.
                if (PelradexSDK.getInstance(context).isUnitTesting()) {
                    responseString = readMockResponse(context, responseString, networkApi.getEvent().getName());
                }

                // A 200 without a Ph header, or with one that fails verification, is treated as an
                // HTTP error: the body is discarded and the event's error handler runs.
                if (connection.getHeaderField("Ph") == null) {
                    throw new PelradexHttpException("Server security failed. No information was sent from the server");
                } else if (MessagePH.verify(responseString, connection.getHeaderField("Ph"))) {
                    try {
                        String segmentsInformation = connection.getHeaderField("x-spil-segments");
                        if (segmentsInformation != null) {
                            // Header values are spliced in before the last character, which
                            // expects a JSON object ending in '}'; body {"a":1} with segments
                            // header x becomes {"a":1, "segments":"x"}. Splicing happens after
                            // verification, so the signature covers only the server's body.
                            String segmentJson = ", \"segments\":\"" + segmentsInformation + "\"";
                            responseString = new StringBuffer(responseString).insert(responseString.length() - 1, segmentJson).toString();
                        }
                        String data = connection.getHeaderField("x-spil-data");
                        if (data != null) {
                            String dataJson = ", \"serviceData\":\"" + data + "\"";
                            responseString = new StringBuffer(responseString).insert(responseString.length() - 1, dataJson).toString();
                        }
                    } catch (OutOfMemoryError e) {
                        // The response is returned without the header information.
                    } catch (Exception e) {
                        // The response is returned without the header information.
                    }
                } else {
                    throw new PelradexHttpException("Server security failed. Failed verification");
                }
            } else {
                InputStream inputError = connection.getErrorStream();
                // The \Z delimiter makes next() return the whole remaining error stream as one
                // token; an empty stream gives "".
                Scanner scanner = new Scanner(inputError);
                scanner.useDelimiter("\\Z");
                response = scanner.hasNext() ? scanner.next() : "";

                // A 401 is not thrown, so the event gets no error handling or queueing here.
                if(responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                    LoggingUtil.w("Response error: " + response);
                    SocialManager.getInstance(context).processUnauthorizedResponse(response);
                } else if(responseCode == 502 || responseCode == 503 || responseCode == 504) {
                    // ConnectException is a SocketException, so these gateway codes land in the
                    // first catch and the event is queued for retry.
                    throw new ConnectException("\n" + response);
                } else if (responseCode == 410) {
                    // The game is flagged unpublished before failing like any other non-retryable
                    // code.
                    PelradexSDK.getInstance(context).setGameUnpublished(true);
                    throw new PelradexHttpException("\n" + response);
                } else {
                    throw new PelradexHttpException("\n" + response);
                }
            }
        } catch (UnknownHostException | SocketTimeoutException | SocketException e) {
            if (e instanceof SocketTimeoutException) {
                networkApi.getEvent().setRetryReason("sockettimeout");
            } else if (e instanceof ConnectException) {
                networkApi.getEvent().setRetryReason(String.format(Locale.ENGLISH, "http_%d", responseCode));
            } else if (e instanceof UnknownHostException) {
                networkApi.getEvent().setRetryReason("unknownhostexception");
            } else {
                networkApi.getEvent().setRetryReason("socketexception");
            }
            // Every failure here is added to recent events, but only an event not already queued
            // gets its error handler and is passed to trackEventQueued, which keeps a queued event
            // from being queued again here.
            networkApi.addToRecentEvents();
            if (!networkApi.getEvent().isQueued()) {
                networkApi.getEvent().handleNetworkError(context);
                LoggingUtil.d("Event will be queued due to slow connection: " + networkApi.getEvent().toString());
                PelradexSDK.getInstance(context).trackEventQueued(
                        networkApi.getEvent(), networkApi.getActionListener());
            }

        } catch (SecurityException e) {
            // These branches only log and run the error handler; unlike socket failures they set
            // no retry reason and do not queue.
            LoggingUtil.w("Response Code: " + response + "\nStacktrace: ");
            e.printStackTrace();
            networkApi.getEvent().handleNetworkError(context);
        } catch (IOException e) {
            // IOException also covers a malformed URL, since MalformedURLException is an
            // IOException.
            LoggingUtil.w("Response Code: " + response + "\nStacktrace: ");
            e.printStackTrace();
            networkApi.getEvent().handleNetworkError(context);
        } catch (PelradexHttpException e) {
            // Clearing keeps a body that failed the Ph check, or came with an error code, from
            // being returned.
            responseString = "";
            LoggingUtil.w("Response Code: " + response + "\nStacktrace: ");
            e.printStackTrace();
            networkApi.getEvent().handleNetworkError(context);
        } catch (NullPointerException e) {
            e.printStackTrace();
            networkApi.getEvent().handleNetworkError(context);
        } catch (ArrayIndexOutOfBoundsException e) {
            LoggingUtil.w("Response Code: " + response + "\nStacktrace: ");
            e.printStackTrace();
            networkApi.getEvent().handleNetworkError(context);
        } finally {
            try {
                // disconnect runs on every path; if opening the connection failed, connection is
                // still null and the resulting exception is caught and only printed.
                connection.disconnect();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return responseString != null ? responseString : "";
    }

    /**
     * Lines are read with readLine and concatenated, so line breaks in the body are dropped. Any
     * read error returns null instead of partial text, and the stream is closed either way.
     */
    private static String readInputStreamToString(HttpURLConnection connection) {
        String result = null;
        BufferedInputStream bufferedInputStream = null;
        StringBuilder sb = new StringBuilder();
        try {
            bufferedInputStream = new BufferedInputStream(connection.getInputStream());
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferedInputStream));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (Exception e) {
            LoggingUtil.i("Error reading InputStream");
            result = null;
        } finally {
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    LoggingUtil.i("Error closing InputStream");
                }
            }
        }
        return result;
    }

    /**
     * Loads assets/mock/<eventName>.json as UTF-8 and returns it, falling back to the live
     * responseString when the asset is missing or unreadable.
     */
    private static String readMockResponse(Context context, String responseString, String eventName) {
        String result = null;
        try {
            InputStream is = context.getAssets().open("mock/" + eventName + ".json");
            // The buffer is sized from available(), and the single read is expected to fill it for
            // a local asset.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            result = new String(buffer, "UTF-8");
        } catch (IOException e) {
            LoggingUtil.w("No mock response was found. Using live data retrieved from the server.");
        }

        return result != null ? result : responseString;
    }
}
