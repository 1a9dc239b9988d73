/*
 * Routes an error code carried in an event's body to notifications, grouping codes by how they
 * should be handled. execute reads the code from the body's string form and an extra parameter
 * from the event type, refreshes controller from getFacade, then hands both to handleErrorCode.
 * Most branches post a named notification through controller; code 147 instead notifies reader
 * observers directly, and unrecognised codes are ignored.
 */
package app.errors;

import com.tordenex.main.OPEvent;
import com.tordenex.main.OPReader;
import com.tordenex.main.OPReaderObserver;
import com.tordenex.main.mediator.ApplicationMediator;


public class ErrorHandler extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

    c.a.a.a.c.b.a_2 controller;

    @Override
    public void setKey(String s) {
        key = s;
    }

    @Override
    public void execute(c.a.a.a.b.g event) {

        // Refreshed on every event, so handleErrorCode always sees the current facade; it must run
        // after this line or controller would still be null on the first event.
        controller = getFacade();

        // The body is turned into text with toString, so a null body throws here before any branch
        // runs.
        String code = event.getBody().toString();
        String param = event.getType();

        handleErrorCode(code, param);

    }

    private void handleErrorCode(String code, String param) {

        // Cases match exact strings, so "2" reaches LOGIN_SERVICE_ERROR while "002" reaches
        // HANDLE_ERROR_CODES.
        switch (code) {

            case "999":
                // Uses the inherited sendNotification rather than controller, passing the event
                // type as the second argument and the code as the third.
                sendNotification("APPLICATION_VERSION_NOT_SUPPORTED", param, "999");
                break;

            case "-1": // access token expired
                controller.sendNotification("USER_LOGGED_OUT_ACCESS_TOKEN_EXPIRED");
                ((ApplicationMediator) controller.retrieveMediator("ApplicationMediator")).handleErrorCode("-1");
                break;

            case "3":
                controller.sendNotification("CLEAR_LIBRARY_CONTENT");
                break;

            case "1":
            case "2":
            case "0":
            case "51":
            case "35":
            case "36":
            case "23":
            case "29":
            case "30":
            case "31":
                controller.sendNotification("LOGIN_SERVICE_ERROR", code);
                break;

            case "33":
            case "34":
            case "32":
            case "002":
            case "1002":
            case "20":
            case "21":
            case "19":
            case "39":
            case "40":
                controller.sendNotification("HANDLE_ERROR_CODES", code);
                break;

            case "62":
            case "55":
            case "60":
            case "28":
            case "53":
            case "59":
            case "9":
            case "6":
            case "58":
            case "7":
            case "56":
            case "57":
            case "61":
            case "138":
                controller.sendNotification("HANDLE_ERROR_CODES", code);
                break;

            case "119":
            case "120":
                // Publishing errors are announced twice: first with the event type as context,
                // then through the generic error-code notification.
                controller.sendNotification("PUBLISH_BOOK_ERROR", code, param);
                controller.sendNotification("HANDLE_ERROR_CODES", code);
                break;

            case "147":
                // Bypasses controller and notifies the reader's observers directly.
                OPReader.notifyObservers(OPReader.TYPE_ERROR, new OPEvent(OPReaderObserver.OP_INVALID_TP_SESSION_ID, "Invalid TP SessionId"));
                break;

            // Any other code, including an empty body string, is silently dropped.
            default:
                break;
        }

    }//handleErrorCode()

}
