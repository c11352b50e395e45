/*
 * Holds app-wide compile-time constants in one singleton: integer codes, most paired as a REQUEST
 * value with a matching RESULT value, a separate block from 1112 to 1115, and dotted action
 * strings. Each member is a const val, so callers get the literal inlined at compile time, and a
 * changed value only takes effect in code recompiled against it.
 */
package net.midemex.util

/**
 * Silences the IDE inspection that would suggest narrowing the visibility of these members.
 */
@Suppress("MemberVisibilityCanBePrivate")
object Constants {
    /**
     * Pairs mostly take consecutive values with the request lower, e.g. REQUEST_PAYMENT_CODE 10
     * and RESULT_PAYMENT_CODE 11.
     */
    const val RESULT_LOGIN_CODE = 3
    const val REQUEST_LOGIN_CODE = 2
    const val REQUEST_PREFERENCE_CODE = 6
    const val RESULT_PREFERENCE_CODE = 7
    const val REQUEST_SCHEDULE_CODE = 8
    const val RESULT_SCHEDULE_CODE = 9
    const val REQUEST_PAYMENT_CODE = 10
    const val RESULT_PAYMENT_CODE = 11
    const val REQUEST_IN_PROGRESS_CODE = 12
    const val RESULT_IN_PROGRESS_CODE = 13
    const val REQUEST_SCHEDULED_CODE = 14
    const val RESULT_SCHEDULED_CODE = 15
    const val REQUEST_INFO_CODE = 16
    const val RESULT_INFO_CODE = 17
    const val REQUEST_RATING_CODE = 18
    const val RESULT_RATING_CODE = 19
    const val REQUEST_SEARCH_CODE = 20
    const val RESULT_SEARCH_CODE = 21
    const val REQUEST_CLASSIFICATORS_CODE = 22
    const val RESULT_CLASSIFICATORS_CODE = 23
    const val REQUEST_PERFIL_CODE = 24
    const val RESULT_PERFIL_CODE = 25
    const val REQUEST_TAKE_A_PICTURE_CODE = 26
    const val REQUEST_OPEN_ALBUM_CODE = 27
    const val REQUEST_FAVORITE_CODE = 28
    const val RESULT_FAVORITE_CODE = 29
    const val REQUEST_CREDIT_CARD_CODE = 30
    const val REQUEST_SCAN_CARD_CODE = 31
    const val REQUEST_IFRAME_CODE = 32
    const val RESULT_IFRAME_CODE = 33
    const val REQUEST_CANCEL_CODE = 34
    const val RESULT_CANCEL_CODE = 35
    const val REQUEST_MORE_RESULTS_CODE = 36
    const val RESULT_MORE_RESULTS_CODE = 37
    const val REQUEST_SURVEY_RESULTS_CODE = 38
    const val RESULT_SURVEY_RESULTS_CODE = 39
    const val REQUEST_NEW_ADDRESS_CODE = 40
    const val RESULT_NEW_ADDRESS_CODE = 41
    const val REQUEST_MESSAGES_CODE = 43
    const val RESULT_MESSAGES_CODE = 42
    const val RESULT_LOGIN_AUTHORIZATION_CODE = 43

    /**
     * The address pair sits at 4 and 5, below the other paired codes.
     */
    const val REQUEST_ADDRESS_CODE = 4
    const val RESULT_ADDRESS_CODE = 5

    const val REQUEST_DOCUMENT_CODE = 45
    const val RESULT_DOCUMENT_CODE = 46
    const val REQUEST_SELECT_PAYMENT = 44
    const val REQUEST_CODE_ADDRESS_LIST = 47
    const val REQUEST_CODE_RIDE_LIST = 48

    /**
     * Action strings share one dotted prefix and differ only in their last segment, such as
     * chatmessage or location.
     */
    const val CHAT_MESSAGE_RECEIVER = "net.midemex.update.chatmessage"
    const val NEW_CHAT_MESSAGE_RECEIVER = "net.midemex.update.newchatmessage"
    const val JABBER_ID_RECEIVER = "net.midemex.update.jabberid"
    const val LOCATION_RECEIVER = "net.midemex.update.location"
    const val PUSH_MESSAGE_RECEIVER = "net.midemex.update.pushmessage"

    /**
     * These sit in the 1112 to 1115 block, far above the 2 to 48 range used by the codes above, so
     * the two groups never overlap.
     */
    const val REQUEST_CALL_PHONE = 1112
    const val REQUEST_WRITE_EXTERNAL_STORAGE = 1114
    const val REQUEST_CAMERA = 1113
    const val REQUEST_LOCATION = 1115

}
