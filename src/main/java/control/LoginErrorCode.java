/*
 * Defines login error codes as static instances, each of which registers itself in a shared table
 * under its integer code so that fromCode can map a server code back to an instance. getMessage
 * builds link markup or fills tokens for three of the codes. The paper-trading helpers compare a
 * LogEntry's code with those constants.
 */
package control;

import java.util.Hashtable;

import app.logging.LogEntry;
import app.logging.StringUtils;
import app.strings.LocalizedStrings;

/**
 * Contains integer login error codes.
 */

public class LoginErrorCode extends ErrorReason {

    /**
     * Must stay declared above the constants below, which register in it from their constructors
     * while the class initializes; declared lower, it would still be null at that point.
     */
    public static final Hashtable codesByValue = new Hashtable();

    public static final LoginErrorCode nseSslRequired = new LoginErrorCode(100,
            LocalizedStrings.getString(LocalizedStrings.nseUserRequiresSsl), "nse user requires ssl", true);
    public static final LoginErrorCode tstExpired = new LoginErrorCode(101, "", "TST expired", false);

    public static final LoginErrorCode invalidCredentials = new LoginErrorCode(1,
            LocalizedStrings.getString(LocalizedStrings.invalidUsrOrPwd), "invalid username or pwd", true);

    public static final LoginErrorCode prodPaperInvalidChoice = new LoginErrorCode(14,
            LocalizedStrings.getString(LocalizedStrings.prodPaperInvalidChoice), "prod/paper invalid choice", true);

    public static final LoginErrorCode noPaperMapping = new LoginErrorCode(15, 
            LocalizedStrings.getString(LocalizedStrings.noPaperMapping), "no paper mapping", true);
    
    public static final LoginErrorCode multiplePaperError = new LoginErrorCode(16, 
            LocalizedStrings.getString(LocalizedStrings.multiplePaperError), "multiple paper error", true);    

    public static final LoginErrorCode paperTradingDisabled = new LoginErrorCode(17,
            LocalizedStrings.getString(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);

    public static final LoginErrorCode paperTradingDisabled2 = new LoginErrorCode(18,
            LocalizedStrings.getString(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);

    public static final LoginErrorCode paperTradingDisabled3 = new LoginErrorCode(19,
            LocalizedStrings.getString(LocalizedStrings.paperTradingNotAllowed), "paper trading is not allowed", true);

    public static final LoginErrorCode prodInvalidForPaper = new LoginErrorCode(20,
            LocalizedStrings.getString(LocalizedStrings.prodInvalidForPreview), "prod is invalid for paper user", true);    
    
    public static final LoginErrorCode unconfirmedEmail = new LoginErrorCode(22,
            LocalizedStrings.getString(LocalizedStrings.unconfirmedEmail), "unconfirmed email", true);           

    public static final LoginErrorCode outOfResources = new LoginErrorCode(200, "", "out of resources", false);
    /**
     * The two-argument constructor leaves the login message null, the description empty and the
     * inherited retry flag true, and keeps its own flag only in retryable2.
     */
    public static final LoginErrorCode sessionPending = new LoginErrorCode(102, true);
    public static final LoginErrorCode sessionBlocked = new LoginErrorCode(103, true);
    /** The server or the user cancelled the login. */
    public static final LoginErrorCode CANCEL = new LoginErrorCode(104, "", "login cancelled", false);

    public String replacementText;
    public String helpUrl;
    public boolean retryable2;

    /**
     * Shares code 104 with CANCEL, which is created first, so the table keeps CANCEL and
     * fromCode(104) returns it. getMessage treats any instance with code 104 like this one.
     */
    public static final LoginErrorCode nonBrokerageLogin = new LoginErrorCode(104, 
            LocalizedStrings.getString(LocalizedStrings.nonBrokerageLogin), "non-brokerage login", true);
    
    public LoginErrorCode(int code, String loginMessage, String errorMessage, boolean retryable) {
        this(code, loginMessage, errorMessage, retryable, null);
    }

    public LoginErrorCode(int code, boolean retryable2) {
        this(code, null, "", true, null);
        this.retryable2 = retryable2;
    }

    /**
     * Registration keeps the first instance for each code, so later instances with a used code,
     * including copies from copyWithText, leave the table unchanged.
     */
    public LoginErrorCode(int code, String loginMessage, String errorMessage, boolean retryable, String detail) {
        super(code, loginMessage, errorMessage, retryable, detail);
        Integer integerCode = code;

        if (!codesByValue.containsKey(integerCode)) {
            codesByValue.put(integerCode, this);
        }
    }

    /**
     * Returns null for a null or unregistered code.
     */
    static public LoginErrorCode fromCode(Integer code) {
        if ((code != null) && codesByValue.containsKey(code)) {
            return (LoginErrorCode) codesByValue.get(code);
        }

        return null;
    }

    static public boolean isProdInvalidChoice(LogEntry loginError) {
        if (loginError != null) {
            return loginError.getCode() == prodPaperInvalidChoice.getCode();
        }
        
        return false;
    }

    /**
     * True for codes 14 and 20; a null entry gives false.
     */
    static public boolean isPaperRelated(LogEntry loginError) {
        if (loginError != null) {
            return isProdInvalidChoice(loginError) || loginError.getCode() == prodInvalidForPaper.getCode();
        }
        
        return false;
    }    
    
    /**
     * The replacement text goes into the detail slot of the new instance, not into
     * replacementText. The copy's code is already registered, so only the returned object carries
     * that text.
     */
    public static LoginErrorCode copyWithText(LoginErrorCode other, String replacement) {
        return new LoginErrorCode(other.getCode(), other.getMessage(), other.getDescription(), other.isRetryable(),
                replacement);
    }

    @Override
    public String getMessage() {
        final String message = super.getMessage();
        final int code = getCode();

        // For code 15, a detail that is present becomes a link target. A detail D gives the prefix
        // <a href="D">, the suffix </a> and a <br/> line break. Without a detail the prefix and
        // suffix are empty and the break is a newline.
        if (code == noPaperMapping.getCode()) {
            String detail = getDetail();
            String prefix = "";
            String suffix = "";
            String newLineChar = "\n";
           
            if (StringUtils.isNotEmpty(detail)) {           
                prefix = "<a href=\"" + detail + "\">";
                suffix = "</a>";
                newLineChar = "<br/>";
            }
            return LocalizedStrings.formatString(LocalizedStrings.noPaperMapping, newLineChar, prefix, suffix);
        }

        if (code == prodInvalidForPaper.getCode()) {
            // A null message stays null rather than going through token replacement.
            return message != null ? LocalizedStrings.replaceTokens(message, "${mobileTws}") : null;
        }
        
        if (code == nonBrokerageLogin.getCode()) {
            return message != null ? LocalizedStrings.replaceTokens(message, "${companyName}") : null;
        }
        
        return super.getMessage();
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public LoginErrorCode setReplacementText(String text) {
        replacementText = text;
        return this;
    }

    public String getReplacementText() {
        return replacementText;
    }

    public boolean isRetryable2() {
        return retryable2;
    }

    public LoginErrorCode setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
        return this;
    }

    public String getHelpUrl() {
        return helpUrl;
    }
}
