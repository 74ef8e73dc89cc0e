/*
 * Runs a three-tab tutoring flow in a ViewPager with sliding tabs and keeps one
 * TutorAppointmentDataModel that gathers the user's appointment choices. onCreate restores or
 * creates that model, builds the tabs, may jump to a tab from a deep link, and then subscribes to
 * bus events. Filter events write into the model, navigation events move the pager or check
 * premium and trial status before scheduling, and Tutor events store the chosen tutor. The model
 * is handed to Otto subscribers through a producer and saved across recreation. Back presses go
 * through nested child fragment managers before the default handling.
 */
package com.fennotra.news.view.activity

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.squareup.otto.Produce
import com.fennotra.news.AppController
import com.fennotra.news.R
import com.fennotra.news.mixin.BusProvider
import com.fennotra.news.model.Tutor
import com.fennotra.news.model.TutorAppointmentDataModel
import com.fennotra.news.model.TutorEvent
import com.fennotra.news.view.custom.SlidingTabLayout
import com.fennotra.news.view.fragment.VaguePaywallDialog
import com.fennotra.news.view.fragment.VoxyMessageDialogFragment
import com.fennotra.news.view.fragment.tutoring.GoogleConnect
import com.fennotra.news.view.fragment.tutoring.TutorAppointmentFeedbackParentFragment
import com.fennotra.news.view.fragment.tutoring.TutorAppointmentScheduleParentFragment
import com.fennotra.news.view.fragment.tutoring.TutorScheduleAppointmentParentFragment
import java.util.SortedSet
import java.util.TreeSet

class TutoringActivity : ActionBarFragmentActivity() {

	class TutoringPagerItem(val title: CharSequence, val fragment: Fragment)

	inner class TutoringFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

		override fun getItem(i: Int): Fragment = mTabs[i].fragment

		override fun getCount(): Int = mTabs.size

		override fun getPageTitle(position: Int): CharSequence? = mTabs[position].title

		/**
		 * POSITION_NONE tells the pager on each notifyDataSetChanged that no page kept its
		 * position, so every page is removed and instantiated again.
		 */
		override fun getItemPosition(`object`: Any): Int {
			return PagerAdapter.POSITION_NONE
		}

	}

	private var mSlidingTabLayout: SlidingTabLayout? = null

	private var mViewPager: ViewPager? = null

	private var tutorFilterRequestData: TutorAppointmentDataModel? = null

	private val mTabs = ArrayList<TutoringPagerItem>()

	/**
	 * Otto calls this producer to give the current model to new TutorAppointmentDataModel
	 * subscribers; it is null until onCreate assigns it.
	 */
	@Produce fun getTutorFilterRequestData() : TutorAppointmentDataModel? = tutorFilterRequestData

	/**
	 * Reading this has a side effect: when it yields false it has already shown the GoogleConnect
	 * dialog, so read it only where that dialog is wanted.
	 */
	private val isConnectedToGoogle: Boolean
		get() {
			val googleId: String? = appController().preferences.googleId

			// Null and the empty string both count as a missing id.
			val missingGoogleId = (googleId == null) || (googleId.isEmpty())
			// non-BlueJeans users without a Google account are asked to connect one first
			if (!appController().preferences.bluejeansUser && missingGoogleId) {
				val googleConnect = GoogleConnect()
				googleConnect.show(supportFragmentManager, "googleconnect")
				return false
			}
			return true
		}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A finishing activity stops here, before any views are inflated or bus subscriptions are
		// made.
		if (isFinishing)
			return
		setContentView(R.layout.layout_sliding_tabs_container_with_side_nav)
		title = getString(R.string.sidenav_tutoring)

		// Uses the model saved under KEY_TUTOR_FILTER_DATA, or a new empty one. This must run
		// before handleExpiringTutorCredit and the subscriptions below, because they dereference
		// it with !!.
		tutorFilterRequestData = savedInstanceState?.getSerializable(KEY_TUTOR_FILTER_DATA) as TutorAppointmentDataModel?
				?: TutorAppointmentDataModel()

		handleExpiringTutorCredit()

		val mTabTitles = resources.getStringArray(R.array.tutor_titles)

		// mTabs is empty only on this instance's first onCreate, so pages are added once, one per
		// title; a title index above 2 would get the schedule fragment.
		if (mTabs.isEmpty()) {
			for (i in mTabTitles.indices) {
				this.mTabs.add(TutoringPagerItem(mTabTitles[i], getPagerParentFragment(i)))
			}
		}

		mViewPager = findViewById(R.id.viewpager)
		// A limit of 2 keeps the other two pages of the three alive from any tab.
		mViewPager!!.offscreenPageLimit = 2
		mViewPager!!.adapter = TutoringFragmentPagerAdapter(supportFragmentManager)

		mSlidingTabLayout = findViewById(R.id.sliding_tabs)
		mSlidingTabLayout!!.setViewPager(mViewPager)
		mSlidingTabLayout!!.setDistributeEvenly(true)

		// Every tab indicator uses the primary color
		mSlidingTabLayout!!.setCustomTabColorizer(object : SlidingTabLayout.TabColorizer {
			override fun getIndicatorColor(i: Int): Int {
				return resources.getColor(R.color.primary)
			}
		})

		// Must come after the adapter is set, because moveByExtra sets the pager's current item.
		moveByExtra()
		/*
		* POST ACTION BUS EVENT STREAM
		* AppointmentFilters
		* */
		val bus = bus
		bus.subscribe(TutorEvent.AppointmentLength::class) { tutorFilterRequestData!!.length = it.appointmentLength }
		bus.subscribe(TutorEvent.AppointmentDate::class) { tutorFilterRequestData!!.date = it.appointmentDate }
		bus.subscribe(TutorEvent.AppointmentStartTime::class) { tutorFilterRequestData!!.startTime = it.appointmentStartTime }
		bus.subscribe(TutorEvent.AppointmentFocus::class) {
			tutorFilterRequestData!!.focus = it.appointmentFocus
			tutorFilterRequestData!!.slug = it.appointmentSlug
		}
		bus.subscribe(TutorEvent.AppointmentTopic::class) { tutorFilterRequestData!!.topic = it.appointmentTopic }

		/*
		* POST PAGER NAVIGATION BUS EVENT STREAM
		* ScheduleAppointmentWithTutorEvent
		* StartOverTutoringAppointmentButtonClickEvent
		* BookTutoringAppointmentButtonClickEvent
		* */
		bus.subscribe(TutorEvent.ScheduleAppointmentWithTutorEvent::class){
			val premium = appController().isPremium
			val activeTrial = appController().isActiveTrial
			val trialTutoringCredits = appController().preferences.availableTutoringCredits
			// && binds tighter than ||, so premium users pass whatever their credits; a trial user
			// needs at least one credit. An active trial with 0 credits gets the subscribe dialog.
			if (premium || activeTrial && trialTutoringCredits >= 1) {
				if (isConnectedToGoogle) {
					BusProvider.post(TutorEvent.AppointmentStepButtonClickEvent(R.id.btn_tutoring_schedule_appointment, true))
				}
			} else {
				showMustSubscribeDialog()
			}
		}
		bus.subscribe(TutorEvent.StartOverTutoringAppointmentButtonClickEvent::class){
			//start over
			tutorFilterRequestData = TutorAppointmentDataModel()
			mViewPager!!.currentItem = 0
		}
		bus.subscribe(TutorEvent.BookTutoringAppointmentButtonClickEvent::class){
			// Requests the appointment first, then shows tab 1.
			BusProvider.post(TutorEvent.GetTutoringAppointmentEvent())
			mViewPager!!.currentItem = 1
		}

		/*
		* GENERAL POST UTILITY EVENT
		* */
		bus.subscribe(TutorEvent.PopBackStackEvent::class){ it.fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE) }
		// Any Tutor posted on the bus becomes the chosen tutor in the model.
		bus.subscribe(Tutor::class){ tutorFilterRequestData!!.tutor = it }
	}

	private fun moveByExtra() {
		val data = intent.data

		processDeepLink(data) {
			// The third path segment picks the tab. For example, segments [a, b, feedback] give
			// tab 2, and an unknown third segment leaves the pager where it is.
			if (data!!.pathSegments != null && data.pathSegments.size > 2) {

				when (data.pathSegments[2]) {
					"schedule" -> mViewPager!!.setCurrentItem(1, true)
					"select-session" -> mViewPager!!.setCurrentItem(0, true)
					"feedback" -> mViewPager!!.setCurrentItem(2, true)
				}
			}
		}
	}

	override fun onSaveInstanceState(savedInstanceState: Bundle) {
		savedInstanceState.putSerializable(KEY_TUTOR_FILTER_DATA, tutorFilterRequestData)
		super.onSaveInstanceState(savedInstanceState)
		savedInstanceState.clear()
	}

	private fun handleExpiringTutorCredit() {

		// Temp credits are reverted before the count is read, so the check below sees the reverted
		// balance.
		AppController.get().preferences.revertTempCredits()
		val availableTutoringCredits = AppController.get().preferences.availableTutoringCredits
		val activeTrialUser = AppController.get().isActiveTrial

		if (availableTutoringCredits > 0) {
			// trial users with credits left are limited to 15-minute appointments
			if (activeTrialUser) {
				// The set holds a single value, {15}, and replaces any restored length filter.
				val limitedLengthSet = TreeSet<Int>() as SortedSet<Int>
				limitedLengthSet.add(15)
				tutorFilterRequestData!!.length = limitedLengthSet
			}
		}
	}

	private fun showMustSubscribeDialog() {
		val listener = object : VoxyMessageDialogFragment.DialogFinishedListener {
			override fun onDialogPositive() {
				// compareBan chooses between showing the paywall dialog here and opening
				// UpgradeActivity.
				if (appController().compareBan) {
					val fragment = VaguePaywallDialog()
					fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.InstitutionalDialogFragmentStyle)
					val ft = supportFragmentManager.beginTransaction()
					fragment.show(ft, "dialog")
				} else {
					startActivity(Intent(this@TutoringActivity, UpgradeActivity::class.java))
				}
			}

			override fun onDialogNegative() {

			}
		}
		val dialog = VoxyMessageDialogFragment.newInstance(
				getString(R.string.subscribe),
				getString(R.string.mustSubscribeForTutoring),
				getString(R.string.subscribe))
		dialog.setListener(listener)
		dialog.setNegativeCTA(getString(R.string.noThankyou))
		dialog.show(supportFragmentManager, "")
	}

	/**
	 * Index order must match the deep-link mapping in moveByExtra: 0 for select-session, 1 for
	 * schedule, 2 for feedback.
	 */
	private fun getPagerParentFragment(position: Int): Fragment = when (position) {
		0 -> TutorScheduleAppointmentParentFragment()
		1 -> TutorAppointmentScheduleParentFragment()
		2 -> TutorAppointmentFeedbackParentFragment()
		else -> TutorScheduleAppointmentParentFragment()
	}

	/**
	 * Searches depth-first and pops only the first non-empty back stack found. It checks this
	 * manager first, then the child managers of its visible fragments in list order, and returns
	 * true once something is popped.
	 */
	private fun onBackPressed(fm: FragmentManager?): Boolean {
		if (fm != null) {
			if (fm.backStackEntryCount > 0) {
				fm.popBackStack()
				return true
			}

			val fragList = fm.fragments
			if (fragList != null && fragList.size > 0) {

				for (frag in fragList) {
					if (frag != null && frag.isVisible) {
						if (onBackPressed(frag.childFragmentManager)) {
							return true
						}
					}
				}
			}
		}
		return false
	}

	override fun onBackPressed() {
		// The default back handling runs only when no nested back stack had an entry to pop.
		if (onBackPressed(supportFragmentManager))
			return
		super.onBackPressed()
	}

	companion object {
		private val KEY_TUTOR_FILTER_DATA = "KEY_TUTOR_FILTER_DATA"
	}
}
