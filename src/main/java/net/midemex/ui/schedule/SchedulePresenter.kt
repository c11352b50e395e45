/*
 * Ties the schedule screen's view type to the shared base presenter and adds no behavior.
 */
package net.midemex.ui.schedule

import net.midemex.data.DataManager
import net.midemex.ui.base.BasePresenter

class SchedulePresenter<V: ScheduleMvpView> constructor(dataManager: DataManager) : BasePresenter<V>(dataManager),
    ScheduleMvpPresenter<V>
