/*
 * Sends one HTTP request to a JSON API and turns the outcome into an ApiResult. For restricted
 * calls, request fills in the session's bearer token and user id. It then adds the X-API-KEY and
 * JSON content-type headers, writes any body, reads the whole reply into one string and passes
 * that string with the status to checkResponse. checkResponse maps error statuses to exceptions,
 * and request catches these and wraps them in an ApiResult. Only other IOExceptions and unchecked
 * exceptions leave request.
 */
package com.lanvazo.tasks;

import com.lanvazo.MessageResponse;
import com.lanvazo.PlaygroundUtils;
import com.lanvazo.ApiResult;
import com.lanvazo.UserSession;

import exceptions.BadRequestException;
import exceptions.ForbiddenException;
import exceptions.UnauthorizedException;
import exceptions.UnexpectedResponseException;
import exceptions.UnprocessableEntityException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import com.google.gson.GsonBuilder;

public class ApiClient {
    /**
     * Token and UserId are read from this object each time a restricted request is made, not
     * copied when the client is built.
     */
    private final UserSession session;

    public ApiClient(UserSession session) {
        this.session = session;
    }

    /**
     * Maps a status code to an exception. 200, 201 and 204 pass silently, and 400 and 450 both
     * raise BadRequestException. Any other code not listed raises UnexpectedResponseException.
     * Listed error codes take their message from a MessageResponse body; an empty body gives none.
     */
    private static void checkResponse(String response, int responseCode) throws BadRequestException, ForbiddenException, UnprocessableEntityException, UnexpectedResponseException, UnauthorizedException {
        // Gson returns null for an empty string, so an empty body becomes {} and the error
        // branches below get a MessageResponse whose message is null instead of a null object.
        if (response.isEmpty())
            response = "{}";
        if (responseCode == 400 || responseCode == 450) {
            MessageResponse r = new GsonBuilder().create().fromJson(response, MessageResponse.class);
            throw new BadRequestException(r.message);
        } else if (responseCode == 401) {
            MessageResponse r = new GsonBuilder().create().fromJson(response, MessageResponse.class);
            throw new UnauthorizedException(r.message);
        } else if (responseCode == 403) {
            MessageResponse r = new GsonBuilder().create().fromJson(response, MessageResponse.class);
            throw new ForbiddenException(r.message);
        } else if (responseCode == 422) {
            MessageResponse r = new GsonBuilder().create().fromJson(response, MessageResponse.class);
            throw new UnprocessableEntityException(r.message);
        } else if (responseCode == 500) {
            MessageResponse r = new GsonBuilder().create().fromJson(response, MessageResponse.class);
            throw new UnprocessableEntityException(r.message);
        } else if (responseCode != 200 && responseCode != 201 && responseCode != 204) {
            throw new UnexpectedResponseException("Unrecognized server response code");
        }
    }

    /**
     * requestType is the HTTP method and content the JSON body, where an empty string sends no
     * body. The connection argument is replaced at openConnection; if an exception comes before
     * that point, finally disconnects whatever the caller passed in.
     */
    public ApiResult request(String requestType, String requestURL, String content, boolean restricted, HttpURLConnection connection) throws IOException {
        try {
            String token = "";
            if (restricted) {
                // An empty session token leaves token blank, so no Authorization header is sent
                // even on a restricted call.
                if (!this.session.Token.isEmpty())
                    token = "Bearer " + this.session.Token;

                // A non-numeric UserId makes parseInt throw NumberFormatException, which none of
                // the catches below handles. A zero or negative id ends the call with a
                // login_again BadRequestException wrapped in the result.
                if (requestURL.contains(":user_id")) {
                    int id = Integer.parseInt(this.session.UserId);
                    if (id <= 0) {
                        throw new BadRequestException("login_again");
                    }
                    // Every occurrence is replaced; for example, .../user/:user_id/favorite/ with
                    // id 42 becomes .../user/42/favorite/.
                    requestURL = requestURL.replaceAll(":user_id", this.session.UserId);
                }

            }
            String authKey = PlaygroundUtils.getSHA256Hash();
            URL url = new URL(requestURL);
            connection = (HttpURLConnection) url.openConnection(); // Open a connection
            connection.setRequestMethod(requestType);

            // Headers
            connection.setRequestProperty("X-API-KEY", authKey); // Custom header
            connection.setRequestProperty("Content-Type", "application/json");
            // Only true for restricted calls made while the session token is non-empty.
            if (token.startsWith("Bearer ")) {
                connection.setRequestProperty("Authorization", token);
            }

            if (!content.isEmpty()) {
                // Write the body of the request
                connection.setDoOutput(true);

                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(content);
                out.flush();
            }
            // Get the response code
            int responseCode = connection.getResponseCode();

            // Read the response
            InputStreamReader streamReader = null;
            StringBuilder s = new StringBuilder();

            // For statuses of 400 and up the body is on the error stream, and getInputStream would
            // throw an IOException instead of returning it.
            if (responseCode >= 400) {
                // An error answer with no body has no error stream; it reads as an empty body.
                InputStream errorStream = connection.getErrorStream();
                streamReader = new InputStreamReader(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]));
            } else {
                streamReader = new InputStreamReader(connection.getInputStream());
            }
            BufferedReader bufferedReader = new BufferedReader(streamReader);
            String inputLine;
            // Lines are joined without their line breaks, which JSON parsing does not need.
            while ((inputLine = bufferedReader.readLine()) != null) {
                s.append(inputLine);
            }

            bufferedReader.close();

            // Runs after the body is read, so an error status can carry the server's message into
            // its exception.
            checkResponse(s.toString(), connection.getResponseCode());

            return new ApiResult(s.toString(), responseCode);
        } catch (MalformedURLException | UnexpectedResponseException | BadRequestException | ForbiddenException |
                 UnprocessableEntityException e) {
            e.printStackTrace();
            return new ApiResult(e);
        } catch (ConnectException e) {
            // A refused connection is wrapped without printing a stack trace.
            return new ApiResult(e);

        } catch (UnauthorizedException a) {
            a.printStackTrace();
            // Only this branch gives ApiResult a status code, which callers use to decide on a
            // token refresh and one retry.
            return new ApiResult(a, 401);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
