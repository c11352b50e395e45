package net.midemex.service

/**
 * What a survey item does, by the code the server sends in SurveyModel.CdTipoEnqueteAcao.
 */
enum class SurveyType(val id: Int) {
    FOLLOW(1),
    CONFIRM(2),
    MULTCHOICE(3),
    SINGLECHOICE(4),
    TEXTBOX(5),
    NOTIFICATION(6),
    NOTIFICATIONINVALIDSURVEY(7),
    BUTTONINVALIDSURVEY(8),
    BACK(9)
}
