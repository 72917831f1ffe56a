package com.belnobex.loyaledge.client.response;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A response from the API.
 * @param <T> the type of data returned by the response
 */
public class Response<T> {

    protected String message;
    protected List<String> errors;
    private String overrideErrorMessage;
    private String prompt;

    private T data;

    /**
     * Only a raw value of 1 counts as success. Any other value, such as 0 or 2, is reported as a
     * failure.
     */
    @SerializedName("status")
    protected int statusRaw;

    /**
     * Create a new instance.
     */
    public Response() {}

    /**
     * Create a new instance.
     * @param status the status of the response
     * @param message the message
     */
    public Response(boolean status, String message) {
        statusRaw = status ? 1 : 0;

        this.message = message;
    }

    /**
     * Create a new instance.
     * @param status the response status
     * @param message the message
     * @param errorMessage the error message
     */
    public Response(boolean status, String message, String errorMessage) {
        statusRaw = status ? 1 : 0;

        this.message = message;
        overrideErrorMessage = errorMessage;
    }

    /**
     * Get the successfulness of the response.
     * @return the status
     */
    public boolean wasSuccessful() {
        return statusRaw == 1;
    }

    /**
     * Get the message associated with the response.
     * @return the message
     */
    public String getMessage() {
        return message;
    }

    /**
     * Get the prompt, if set, associated with the response.
     * @return the prompt
     */
    public String getPrompt() {
        return prompt;
    }

    /**
     * Get the data associated with the response.
     * @return the data
     */
    public T getData() {
        return data;
    }

    /**
     * Get the raw integer status value.
     * @return the raw status value
     */
    public int getStatusRaw() {
        return statusRaw;
    }

    /**
     * Get the list of errors (if any).
     * @return the list of errors
     */
    protected List<String> getErrors() {
        return errors;
    }

    /**
     * Get a list of error messages as strings. This will expose the internal errors list if it has been populated but
     * otherwise will inspect the data and message parameters to determine error messages.
     * @return the list of errors
     */
    public List<String> getErrorMessages() {
        // Sources are checked in order: explicit errors first, then the message when there is no
        // data. Otherwise the data itself is used as the error text.
        if (errors != null && errors.size() > 0) {
            return errors;
        } else if (getData() == null) {
            if (getMessage() != null && getMessage().length() > 0) {
                return Collections.singletonList(getMessage());
            }
            // With no errors, no data and an empty or null message, the list is empty.
            return Collections.emptyList();
        } else if (getData().getClass().isArray()) {
            // Array data gives one message per element through toString. A two-element array
            // yields two messages.
            List<String> response = new ArrayList<>(Array.getLength(getData()));
            for (int i = 0; i < Array.getLength(getData()); i++) {
                response.add(Array.get(getData(), i).toString());
            }
            return response;
        } else if (getData() instanceof List) {
            // A JSON array in untyped data arrives from Gson as a List, also one message each.
            List<String> response = new ArrayList<>();
            for (Object item : (List<?>) getData()) {
                response.add(String.valueOf(item));
            }
            return response;
        } else {
            return Collections.singletonList(getData().toString());
        }
    }

    /**
     * Get a single error message with each error being on a new line.
     * @return the error message
     */
    public String getErrorMessage() {
        // A non-empty override message wins over every other source of error text.
        if (this.overrideErrorMessage != null && !this.overrideErrorMessage.isEmpty()) {
            return overrideErrorMessage;
        }
        StringBuilder message = new StringBuilder();
        List<String> messages = getErrorMessages();
        for (int i = 0; i < messages.size(); i++) {
            message.append(messages.get(i));

            // The separator goes only between messages, so there is no trailing newline. An empty
            // list gives "".
            if (i != messages.size() - 1) {
                message.append(System.getProperty("line.separator"));
            }
        }
        return message.toString();
    }

    /**
     * Set the prompt associated with the response.
     * @param prompt the prompt
     */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

}
