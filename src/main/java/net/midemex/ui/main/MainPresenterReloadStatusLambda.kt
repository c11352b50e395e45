package net.midemex.ui.main

import kotlin.jvm.internal.Lambda
import org.jetbrains.anko.AnkoAsyncContext

internal class MainPresenterReloadStatusLambda(
  private val presenter: MainPresenter<*>,
  private val closure: MainPresenterReloadStatusClosure
) : Lambda<Unit>(1), Function1<AnkoAsyncContext<MainPresenter<*>>, Unit> {
  override fun invoke(asyncContext: AnkoAsyncContext<MainPresenter<*>>) {
    // mActivity and idRide are read when this runs, not when the lambda is built.
    presenter.getStatusRide(presenter.mActivity, closure.idRide)
  }
}

// The closure reloadStatus builds this lambda in: the ride whose status is polled again.
internal class MainPresenterReloadStatusClosure(val idRide: String)
