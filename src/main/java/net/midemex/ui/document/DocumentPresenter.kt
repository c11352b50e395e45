/*
 * Presenter generic over DocumentMvpView that hands the DataManager to BasePresenter and, on
 * construction, builds a private UserService from that DataManager and a ConfigService.
 */
package net.midemex.ui.document

import net.midemex.data.DataManager
import net.midemex.service.ConfigService
import net.midemex.service.UserService
import net.midemex.ui.base.BasePresenter

class DocumentPresenter<V : DocumentMvpView>(
    dataManager: DataManager,
    configService: ConfigService
) : BasePresenter<V>(dataManager) {
    private val userService: UserService

    init {
        userService = UserService(dataManager, configService)
    }
}
