/*
 * Builds the app's whole data layer once, with one API client and one repository per backend area,
 * all aimed at the URL of the church passed in, and wires those repositories into observer chains.
 * It then turns creation events received on the default EventBus into controllers. A caller first
 * posts a RegisterControllerPreparationHandlerRequest with a token and a handler, and later a
 * ViewCreatedEvent or ServiceCreatedEvent carrying the same token. The coordinator then removes
 * the handler from its map, picks a controller by the runtime type of the view or service, injects
 * the shared repositories and runs the handler with the controller as receiver. Every controller
 * it creates shares the single set of repository instances held here, and the token map is the
 * only state that changes after construction.
 */
package app.quanonex.church

import android.content.SharedPreferences
import android.content.res.Resources

import app.quanonex.church.addgroupmember.AddGroupMemberController
import app.quanonex.church.addgroupmember.AddGroupMemberView
import app.quanonex.church.api.UGCReportApi
import app.quanonex.church.api.appinfo.AppInfoApiImpl
import app.quanonex.church.api.comment.CommentApiImpl
import app.quanonex.church.api.devicetoken.DeviceTokenApiImpl
import app.quanonex.church.api.event.EventApiImpl
import app.quanonex.church.api.file.FileApiImpl
import app.quanonex.church.api.giving.GivingApiImpl
import app.quanonex.church.api.group.GroupsApiImpl
import app.quanonex.church.api.notification.NotificationsApiImpl
import app.quanonex.church.api.notificationsettings.NotificationSettingsApiImpl
import app.quanonex.church.api.post.PostApiImpl
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.api.user.UserApiImpl
import app.quanonex.church.appupdate.AppUpdateController
import app.quanonex.church.appupdate.AppUpdateView
import app.quanonex.church.choosemedia.ChooseMediaController
import app.quanonex.church.choosemedia.ChooseMediaView
import app.quanonex.church.cropphoto.CropPhotoController
import app.quanonex.church.cropphoto.CropPhotoView
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deviceid.DeviceIdRepository
import app.quanonex.church.discover.DiscoverController
import app.quanonex.church.discover.DiscoverView
import app.quanonex.church.feed.FeedApi
import app.quanonex.church.feed.FeedRepository
import app.quanonex.church.feed.detail.FeedDetailController
import app.quanonex.church.feed.detail.FeedDetailView
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryController
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryView
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserController
import app.quanonex.church.fundraiser.createoredit.CreateOrEditFundraiserView
import app.quanonex.church.fundraiser.name.FundraiserNameController
import app.quanonex.church.fundraiser.name.FundraiserNameView
import app.quanonex.church.group.GroupModel
import app.quanonex.church.group.adminsettings.GroupAdminSettingsController
import app.quanonex.church.group.adminsettings.GroupAdminSettingsView
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.group.detail.GroupDetailView
import app.quanonex.church.group.edit.CreateOrEditGroupController
import app.quanonex.church.group.edit.CreateOrEditGroupView
import app.quanonex.church.group.memberlist.GroupMemberListController
import app.quanonex.church.group.memberlist.GroupMemberListView
import app.quanonex.church.linkpreview.HttpLinkPreviewApi
import app.quanonex.church.linkpreview.LinkPreviewRepository
import app.quanonex.church.main.MainController
import app.quanonex.church.main.MainView
import app.quanonex.church.main.calendar.CalendarController
import app.quanonex.church.main.calendar.CalendarView
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventController
import app.quanonex.church.main.calendar.createoredit.CreateOrEditEventView
import app.quanonex.church.main.calendar.detail.EventDetailController
import app.quanonex.church.main.calendar.detail.EventDetailView
import app.quanonex.church.main.churchmemberlist.ChurchMemberListController
import app.quanonex.church.main.churchmemberlist.ChurchMemberListView
import app.quanonex.church.main.giving.GivingController
import app.quanonex.church.main.giving.GivingView
import app.quanonex.church.main.giving.charity.amount.CharityAmountController
import app.quanonex.church.main.giving.charity.amount.CharityAmountView
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityController
import app.quanonex.church.main.giving.charity.createoredit.CreateOrEditCharityView
import app.quanonex.church.main.giving.charity.detail.CharityDetailController
import app.quanonex.church.main.giving.charity.detail.CharityDetailView
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanView
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanViewController
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountController
import app.quanonex.church.main.giving.directdebit.start.EnterDirectDebitAmountView
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankController
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankView
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionController
import app.quanonex.church.main.giving.ideal.start.StartIdealTransactionView
import app.quanonex.church.main.giving.information.GivingInformationController
import app.quanonex.church.main.giving.information.GivingInformationView
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferController
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferView
import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.main.giving.pin.PinView
import app.quanonex.church.main.giving.pin.confirmation.PinConfirmationController
import app.quanonex.church.main.giving.pin.confirmation.PinConfirmationView
import app.quanonex.church.main.giving.pin.forgot.ForgotPinController
import app.quanonex.church.main.giving.pin.forgot.ForgotPinView
import app.quanonex.church.main.giving.pin.repeat.RepeatPinController
import app.quanonex.church.main.giving.pin.repeat.RepeatPinView
import app.quanonex.church.main.giving.selectaction.SelectGivingActionController
import app.quanonex.church.main.giving.selectaction.SelectGivingActionView
import app.quanonex.church.main.mychurch.MyChurchController
import app.quanonex.church.main.mychurch.MyChurchView
import app.quanonex.church.main.userprofile.UserProfileController
import app.quanonex.church.main.userprofile.UserProfileView
import app.quanonex.church.model.Church
import app.quanonex.church.model.InstalledAppInfo
import app.quanonex.church.model.PasswordValidator
import app.quanonex.church.model.baseUrl
import app.quanonex.church.myaccount.MyAccountController
import app.quanonex.church.myaccount.MyAccountView
import app.quanonex.church.myaccount.changepassword.ChangePasswordController
import app.quanonex.church.myaccount.changepassword.ChangePasswordView
import app.quanonex.church.myaccount.deleteaccount.DeleteAccountController
import app.quanonex.church.myaccount.deleteaccount.DeleteAccountView
import app.quanonex.church.notifications.NotificationController
import app.quanonex.church.notifications.NotificationService
import app.quanonex.church.post.creatoredit.CreateOrEditPostController
import app.quanonex.church.post.creatoredit.CreateOrEditPostView
import app.quanonex.church.post.detail.PostDetailController
import app.quanonex.church.post.detail.PostDetailView
import app.quanonex.church.reportugc.ReportUGCController
import app.quanonex.church.reportugc.ReportUGCView
import app.quanonex.church.repository.AlbumRepository
import app.quanonex.church.repository.AppInfoRepository
import app.quanonex.church.repository.ChurchMemberGroupRepository
import app.quanonex.church.repository.CommentRepository
import app.quanonex.church.repository.EventRepository
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.NotificationRepository
import app.quanonex.church.repository.NotificationSettingsRepository
import app.quanonex.church.repository.PostRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.repository.UGCReportRepository
import app.quanonex.church.settings.SettingsController
import app.quanonex.church.settings.SettingsView
import app.quanonex.church.settings.information.InformationController
import app.quanonex.church.settings.information.InformationView
import app.quanonex.church.settings.notification.NotificationSettingsController
import app.quanonex.church.settings.notification.NotificationSettingsView
import app.quanonex.church.settings.payment.PaymentSettingsController
import app.quanonex.church.settings.payment.PaymentSettingsView
import app.quanonex.church.share.ShareController
import app.quanonex.church.share.ShareUrlBuilder
import app.quanonex.church.share.ShareView
import app.quanonex.church.signin.choosepassword.ChoosePasswordController
import app.quanonex.church.signin.choosepassword.ChoosePasswordView
import app.quanonex.church.signin.confirmaccount.ConfirmAccountController
import app.quanonex.church.signin.confirmaccount.ConfirmAccountView
import app.quanonex.church.signin.createprofile.CreateProfileController
import app.quanonex.church.signin.createprofile.CreateProfileView
import app.quanonex.church.signin.enteremail.EnterEmailController
import app.quanonex.church.signin.enteremail.EnterEmailView
import app.quanonex.church.signin.enterpassword.EnterPasswordController
import app.quanonex.church.signin.enterpassword.EnterPasswordView
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailController
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailView
import app.quanonex.church.statistics.HttpStatisticsApi
import app.quanonex.church.statistics.StatisticsRepository
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationController
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationView
import app.quanonex.church.twostepsverification.enable.EnableTwoStepsVerificationController
import app.quanonex.church.twostepsverification.enable.EnableTwoStepsVerificationView
import app.quanonex.church.twostepsverification.enabled.TwoStepsVerificationEnabledController
import app.quanonex.church.twostepsverification.enabled.TwoStepsVerificationEnabledView
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsController
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsView
import app.quanonex.church.user.detail.UserDetailController
import app.quanonex.church.user.detail.UserDetailView
import app.quanonex.church.user.editprofile.EditProfileController
import app.quanonex.church.user.editprofile.EditProfileView
import app.quanonex.church.webview.WebView
import app.quanonex.church.webview.WebViewController
import app.quanonex.church.welcome.WelcomeController
import app.quanonex.church.welcome.WelcomeView

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.firebase.messaging.FirebaseMessaging

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import java.util.Locale

/**
 * Holds one instance of every API client and repository for as long as the coordinator lives, so
 * each controller built later works on the same repository objects as all the others. glide,
 * glideRequestManager, encryptedPreferences, locale and applicationId are not declared with val,
 * so only property initializers and the init block can use them; the event handlers cannot.
 * albumRepository, church, installedAppInfo and resources are kept as fields because controllers
 * created in onViewCreated receive them.
 */
class MvcCoordinator(
    glide: Glide,
    glideRequestManager: RequestManager,
    encryptedPreferences: SharedPreferences,
    private val albumRepository: AlbumRepository,
    private val church: Church,
    private val installedAppInfo: InstalledAppInfo,
    private val resources: Resources,
    locale: Locale,
    applicationId: String
) {

    // MODELS

    private val passwordValidator = PasswordValidator()

    /**
     * Properties are initialized in textual order, so each repository below must be declared after
     * everything it is given. deviceIdRepository comes first because sessionRepository and
     * statisticsRepository both receive this same instance. Moving a dependency below its user
     * would hand the user a field that has not been initialized yet.
     */
    private val deviceIdRepository = DeviceIdRepository(encryptedPreferences)

    /**
     * Every HTTP client in this class except FileApiImpl is built from getBaseUrl(church), so all
     * backend calls made through this coordinator go to the one church given to the constructor.
     * The URL is read again for each client at construction time.
     */
    private val appInfoApi = AppInfoApiImpl(getBaseUrl(church))
    /**
     * The app-info repository is given both the installed app info and the remote client, together
     * with the encrypted preferences. AppUpdateController and MainController are the controllers
     * that receive it, and it observes sessionRepository once init has run.
     */
    private val appInfoRepository = AppInfoRepository(
        installedAppInfo = installedAppInfo,
        appInfoApi = appInfoApi,
        encryptedPreferences = encryptedPreferences
    )

    /**
     * The statistics client is created here, but its repository is declared much further down.
     * That repository also needs deviceIdRepository and sessionRepository, and both of those must
     * already exist when it is built.
     */
    private val statisticsApi = HttpStatisticsApi(
        baseUrl = getBaseUrl(church)
    )

    /**
     * The session client is handed only to sessionRepository, so other repositories reach session
     * state through that repository and not through this client.
     */
    private val sessionApi = SessionApiImpl(baseUrl = getBaseUrl(church))
    /**
     * Only sessionRepository receives the device-token client, together with the FirebaseMessaging
     * instance, so device-token handling is tied to the session object rather than spread over
     * other repositories.
     */
    private val deviceTokenApi = DeviceTokenApiImpl(baseUrl = getBaseUrl(church))
    /**
     * sessionRepository is the hub of the graph. Fifteen repositories register as its observers in
     * init, nearly every repository constructor below takes it as session, and every controller
     * created by the handlers receives it. It must therefore be declared before any repository
     * that takes it. FirebaseMessaging.getInstance() returns the messaging instance of the default
     * Firebase app, and locale and applicationId reach no other object in this class.
     */
    private val sessionRepository = SessionRepository(
        sessionApi = sessionApi,
        deviceTokenApi = deviceTokenApi,
        encryptedPreferences = encryptedPreferences,
        firebaseMessaging = FirebaseMessaging.getInstance(),
        applicationId = applicationId,
        locale = locale,
        deviceIdRepository = deviceIdRepository
    )

    /**
     * The user client goes only to signedInUserRepository; controllers never receive an API client
     * directly, only repositories.
     */
    private val userApi = UserApiImpl(baseUrl = getBaseUrl(church))
    /**
     * signedInUserRepository depends on sessionRepository here, and in init it also becomes a
     * subject that groupRepository observes. Many controllers receive it, including those for
     * sign-in, profile, giving, two-step verification and settings screens.
     */
    private val signedInUserRepository = SignedInUserRepository(
        userApi = userApi,
        encryptedPreferences = encryptedPreferences,
        session = sessionRepository
    )

    /**
     * This one groupsApi instance is shared by groupRepository and churchAndGroupMemberRepository,
     * so both send their group calls through the same client object.
     */
    private val groupsApi = GroupsApiImpl(baseUrl = getBaseUrl(church))
    /**
     * Besides the API and session, groupRepository gets resources, church and the encrypted
     * preferences. In init it observes sessionRepository, signedInUserRepository and
     * notificationRepository. It is itself observed by postRepository and eventRepository, so it
     * must exist before those observer links are made, which the init block guarantees.
     */
    private val groupRepository = GroupRepository(
        groupsApi = groupsApi,
        resources = resources,
        church = church,
        encryptedPreferences = encryptedPreferences,
        session = sessionRepository
    )

    /**
     * Unlike most repositories, this one is not registered as an observer of sessionRepository in
     * init. UserDetailController is the only controller given it, under the parameter name
     * churchMemberGroupRepository.
     */
    private val churchAndGroupMemberRepository = ChurchMemberGroupRepository(
        groupsApi = groupsApi,
        session = sessionRepository,
    )

    /**
     * The post client is used only by postRepository.
     */
    private val postApi = PostApiImpl(baseUrl = getBaseUrl(church))
    /**
     * postRepository is registered as an observer of four subjects in init: sessionRepository,
     * groupRepository, commentRepository and notificationRepository.
     */
    private val postRepository = PostRepository(
        postApi = postApi,
        session = sessionRepository
    )

    /**
     * The comment client is used only by commentRepository.
     */
    private val commentApi = CommentApiImpl(baseUrl = getBaseUrl(church))
    /**
     * commentRepository observes sessionRepository and is itself a subject for postRepository.
     * PostDetailController is the only controller that receives it.
     */
    private val commentRepository = CommentRepository(
        commentApi = commentApi,
        session = sessionRepository
    )

    /**
     * FileApiImpl is the one client built from the Glide objects instead of a base URL. This is
     * the only place glide and glideRequestManager are used, which is why they need not be kept as
     * fields.
     */
    private val fileApi = FileApiImpl(glide, glideRequestManager)
    /**
     * fileRepository is handed to many controllers and to every GroupModel built in onViewCreated,
     * so media loading for those screens goes through this single instance.
     */
    private val fileRepository = FileRepository(
        fileApi = fileApi,
    )

    /**
     * The giving client, like the others, targets the church base URL.
     */
    private val givingApi = GivingApiImpl(baseUrl = getBaseUrl(church))
    /**
     * givingRepository also keeps the encrypted preferences. Giving, PIN, direct-debit, iDEAL,
     * charity and fundraiser controllers all receive this same instance, as do
     * ChoosePasswordController, ForgotPinController and ConfirmTwoStepsVerificationController.
     */
    private val givingRepository = GivingRepository(
        givingApi = givingApi,
        encryptedPreferences = encryptedPreferences,
        session = sessionRepository
    )

    /**
     * This event client is named eventApiImpl, unlike the other clients, and only eventRepository
     * uses it.
     */
    private val eventApiImpl = EventApiImpl(baseUrl = getBaseUrl(church))
    /**
     * eventRepository observes sessionRepository and groupRepository. Calendar, event detail and
     * create-or-edit-event controllers share it.
     */
    private val eventRepository = EventRepository(
        eventApi = eventApiImpl,
        session = sessionRepository,
    )

    /**
     * The notifications client goes only to notificationRepository, which takes it under the name
     * notificationsClientApi.
     */
    private val notificationApi = NotificationsApiImpl(baseUrl = getBaseUrl(church))
    /**
     * notificationRepository keeps the encrypted preferences. In init it becomes a subject for
     * both groupRepository and postRepository, besides observing sessionRepository.
     */
    private val notificationRepository = NotificationRepository(
        notificationsClientApi = notificationApi,
        encryptedPreferences = encryptedPreferences,
        session = sessionRepository,
    )

    /**
     * The notification-settings client is split across two lines only for length; it targets the
     * same base URL as the rest.
     */
    private val notificationSettingsClient =
        NotificationSettingsApiImpl(baseUrl = getBaseUrl(church))

    /**
     * NotificationSettingsController is the only controller that receives this repository.
     */
    private val notificationSettingsRepository = NotificationSettingsRepository(
        notificationSettingsApi = notificationSettingsClient,
        session = sessionRepository
    )

    /**
     * deepLinkRepository is built from the encrypted preferences alone, with no API client.
     * NotificationController, created for NotificationService, receives the same instance as
     * MainController and the other view controllers that take deepLinkRepository.
     */
    private val deepLinkRepository = DeepLinkRepository(encryptedPreferences)

    /**
     * Because UGCReportApi is built from the church base URL, reports go to the same backend as
     * every other call.
     */
    private val ugcReportApi = UGCReportApi(baseUrl = getBaseUrl(church))
    /**
     * ReportUGCController is the only controller given this repository.
     */
    private val ugcReportRepository = UGCReportRepository(
        ugcReportApi = ugcReportApi,
        session = sessionRepository
    )

    /**
     * The link-preview client also uses the church base URL.
     */
    private val linkPreviewApi = HttpLinkPreviewApi(baseUrl = getBaseUrl(church))
    /**
     * linkPreviewRepository observes sessionRepository. CreateOrEditPostController and
     * CreateOrEditFundraiserController share it.
     */
    private val linkPreviewRepository = LinkPreviewRepository(
        linkPreviewApi = linkPreviewApi,
    )

    /**
     * Declared here because it needs statisticsApi, deviceIdRepository and sessionRepository, all
     * initialized above. MainController is the only controller given it.
     */
    private val statisticsRepository = StatisticsRepository(
        statisticsApi = statisticsApi,
        deviceIdRepository = deviceIdRepository,
        session = sessionRepository,
    )

    /**
     * The feed client is passed under the parameter name api.
     */
    private val feedApi = FeedApi(baseUrl = getBaseUrl(church))
    /**
     * FeedDetailController is the only controller that receives feedRepository, under the
     * parameter name feedRepository.
     */
    private val feedRepository = FeedRepository(
        api = feedApi,
        session = sessionRepository
    )

    /**
     * shareUrlBuilder is neither a repository nor an observer. Discover, GroupDetail, PostDetail
     * and MyChurch controllers receive it, so share links are built from the same base URL as the
     * API calls.
     */
    private val shareUrlBuilder = ShareUrlBuilder(baseUrl = getBaseUrl(church))

    /**
     * Maps a view or service token to the handler to run on the controller built for it.
     * mutableMapOf gives a LinkedHashMap, so tokens match by equals and hashCode. Values are
     * nullable, and an entry stays until a creation event with an equal token removes it.
     */
    private val controllerPreparationHandlers =
        mutableMapOf<Any, (Any.() -> Unit)?>()

    /**
     * The init block runs after every property declared above it, so each addObserver call below
     * receives fully constructed objects.
     */
    init {
        // Fifteen repositories observe sessionRepository: every one built in this class except
        // deviceIdRepository and churchAndGroupMemberRepository. albumRepository is supplied from
        // outside and is not registered either.
        sessionRepository.addObserver(appInfoRepository)
        sessionRepository.addObserver(signedInUserRepository)
        sessionRepository.addObserver(fileRepository)
        sessionRepository.addObserver(groupRepository)
        sessionRepository.addObserver(postRepository)
        sessionRepository.addObserver(commentRepository)
        sessionRepository.addObserver(givingRepository)
        sessionRepository.addObserver(eventRepository)
        sessionRepository.addObserver(notificationRepository)
        sessionRepository.addObserver(notificationSettingsRepository)
        sessionRepository.addObserver(deepLinkRepository)
        sessionRepository.addObserver(ugcReportRepository)
        sessionRepository.addObserver(linkPreviewRepository)
        sessionRepository.addObserver(statisticsRepository)
        sessionRepository.addObserver(feedRepository)
        // From here on the links run between repositories, not from the session. groupRepository
        // listens to signedInUserRepository, and it must already exist, which property order
        // guarantees.
        signedInUserRepository.addObserver(groupRepository)
        // groupRepository is the subject for both postRepository and eventRepository.
        groupRepository.addObserver(postRepository)
        groupRepository.addObserver(eventRepository)
        // postRepository also listens to commentRepository.
        commentRepository.addObserver(postRepository)
        // notificationRepository feeds both groupRepository and postRepository.
        notificationRepository.addObserver(groupRepository)
        notificationRepository.addObserver(postRepository)
        // Registering last means the three @Subscribe methods can only run once all repositories
        // and observer links exist. From then on, every
        // RegisterControllerPreparationHandlerRequest, ServiceCreatedEvent and ViewCreatedEvent
        // posted to the default bus reaches this object. With no threadMode given, EventBus
        // delivers on the posting thread.
        EventBus.getDefault().register(this)
    }

    // PUBLIC

    @Subscribe
    fun onRegisterControllerPreparationHandlerRequested(request: RegisterControllerPreparationHandlerRequest) {
        // The token is used only as a map key. Posting a second request with an equal token
        // replaces the first handler. A null handler is stored as null and later leads to no call,
        // though its entry is still consumed.
        val viewToken = request.viewToken
        val preparationHandler = request.preparationHandler
        // The entry waits here until a creation event with an equal token arrives. If the creation
        // event is posted before this request, the controller is built without the handler, and
        // this entry is left unmatched.
        controllerPreparationHandlers[viewToken] = preparationHandler
    }

    /**
     * Handles services the same way onViewCreated handles views: it consumes the token's handler,
     * then builds a controller for the service type.
     */
    @Subscribe
    fun onServiceCreated(event: ServiceCreatedEvent) {
        val component = event.service
        val viewToken = event.viewToken
        // The handler is looked up and removed before the service type is checked, so the token is
        // consumed even when no controller is created.
        val preparationHandler = controllerPreparationHandlers[viewToken]
        controllerPreparationHandlers.remove(viewToken)

        // Only NotificationService maps to a controller, built with sessionRepository and
        // deepLinkRepository. Any other service gives null, and its handler, if one was
        // registered, is dropped without running.
        val controller = when (component) {
            is NotificationService -> NotificationController(
                service = component,
                sessionRepository = sessionRepository,
                deepLinkRepository = deepLinkRepository
            )

            else -> null
        }

        // A controller is created even when no handler was registered; the coordinator keeps no
        // reference to it after this method returns.
        if (controller != null && preparationHandler != null) {
            // The handler's receiver type is Any, so it gets the controller untyped and has to
            // cast it before using members of a particular controller.
            preparationHandler(controller)
        }
    }

    /**
     * Builds the controller for a newly created view and hands it to the preparation handler
     * registered under the view's token, if there is one.
     */
    @Subscribe
    fun onViewCreated(event: ViewCreatedEvent) {
        // The view object is matched by runtime type below, so the controller chosen depends on
        // which view interface it implements.
        val view = event.view
        val viewToken = event.viewToken
        // Consumed before the view type is examined, exactly as in onServiceCreated.
        val preparationHandler = controllerPreparationHandlers[viewToken]
        controllerPreparationHandlers.remove(viewToken)
        // This check must cover exactly the view types whose branches below cast groupModel with
        // as GroupModel. A new branch that casts without being added here would cast null and
        // throw.
        val isGroupDetail = view is GroupDetailView || view is GroupMemberListView
        val groupModel = when (isGroupDetail) {
            // A fresh GroupModel is built for each matching view. For example, a GroupDetailView
            // followed by a GroupMemberListView gives each controller its own GroupModel, though
            // both read the same shared repositories.
            true -> GroupModel(
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
            )

            // For every other view no GroupModel is built, so the other branches never see one.
            false -> null
        }
        // Branches are tested top to bottom and the first is match wins, so a view implementing
        // two listed interfaces gets the controller of the earlier branch. For example, an
        // EnterEmailView with a registered handler yields an EnterEmailController built with
        // sessionRepository, and the handler then runs with it as receiver. A view type not listed
        // falls through to else and yields null.
        val controller: Any? = when (view) {
            is AppUpdateView -> AppUpdateController(
                view = view,
                appInfoRepository = appInfoRepository
            )

            is WelcomeView -> WelcomeController(
                view = view,
                resources = resources,
                sessionRepository = sessionRepository
            )

            is EnterEmailView -> EnterEmailController(
                view = view,
                sessionRepository = sessionRepository
            )

            is EnterPasswordView -> EnterPasswordController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                sessionRepository = sessionRepository
            )

            is ChoosePasswordView -> ChoosePasswordController(
                view = view,
                passwordValidator = passwordValidator,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is ForgotPasswordEmailView -> ForgotPasswordEmailController(
                view = view,
                sessionRepository = sessionRepository,
            )

            is ConfirmAccountView -> ConfirmAccountController(
                view = view,
                sessionRepository = sessionRepository
            )

            is CreateProfileView -> CreateProfileController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                sessionRepository = sessionRepository
            )

            is EditProfileView -> EditProfileController(
                view = view,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is MainView -> MainController(
                view = view,
                church = church,
                appInfoRepository = appInfoRepository,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                givingRepository = givingRepository,
                notificationRepository = notificationRepository,
                deepLinkRepository = deepLinkRepository,
                statisticsRepository = statisticsRepository,
                sessionRepository = sessionRepository
            )

            is ShareView -> ShareController(
                view = view,
                groupRepository = groupRepository,
                deepLinkRepository = deepLinkRepository,
                sessionRepositorySubject = sessionRepository
            )

            is DiscoverView -> DiscoverController(
                view = view,
                shareUrlBuilder = shareUrlBuilder,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is FeedDetailView -> FeedDetailController(
                view = view,
                feedRepository = feedRepository,
                fileRepository = fileRepository,
                session = sessionRepository
            )

            is CreateOrEditGroupView -> CreateOrEditGroupController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is GroupAdminSettingsView -> GroupAdminSettingsController(
                view = view,
                sessionRepositorySubject = sessionRepository
            )

            is AddGroupMemberView -> AddGroupMemberController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                fileRepository = fileRepository,
                groupRepository = groupRepository,
                deepLinkRepository = deepLinkRepository,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is GroupDetailView -> GroupDetailController(
                model = groupModel as GroupModel,
                view = view,
                shareUrlBuilder = shareUrlBuilder,
                groupRepository = groupRepository,
                deepLinkRepository = deepLinkRepository,
                sessionRepositorySubject = sessionRepository
            )

            is GroupMemberListView -> GroupMemberListController(
                model = groupModel as GroupModel,
                view = view,
                groupRepositorySubject = groupRepository,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is CreateOrEditPostView -> CreateOrEditPostController(
                view = view,
                church = church,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                postRepository = postRepository,
                fileRepository = fileRepository,
                deepLinkRepository = deepLinkRepository,
                linkPreviewRepository = linkPreviewRepository,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is PostDetailView -> PostDetailController(
                view = view,
                church = church,
                shareUrlBuilder = shareUrlBuilder,
                groupRepository = groupRepository,
                postRepository = postRepository,
                commentRepository = commentRepository,
                fileRepository = fileRepository,
                notificationRepository = notificationRepository,
                deepLinkRepository = deepLinkRepository,
                signedInUserRepository = signedInUserRepository,
                sessionRepositorySubject = sessionRepository
            )

            is ReportUGCView -> ReportUGCController(
                view = view,
                ugcReportRepository = ugcReportRepository,
                sessionRepositorySubject = sessionRepository
            )

            is MyChurchView -> MyChurchController(
                view = view,
                church = church,
                shareUrlBuilder = shareUrlBuilder,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                postRepository = postRepository,
                fileRepository = fileRepository,
                notificationRepository = notificationRepository,
                deepLinkRepository = deepLinkRepository,
                sessionRepositorySubject = sessionRepository
            )

            is CalendarView -> CalendarController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                eventRepository = eventRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is CreateOrEditEventView -> CreateOrEditEventController(
                view = view,
                groupRepository = groupRepository,
                eventRepository = eventRepository,
                fileRepository = fileRepository,
                sessionRepository = sessionRepository
            )

            is EventDetailView -> EventDetailController(
                view = view,
                groupRepository = groupRepository,
                eventRepository = eventRepository,
                fileRepository = fileRepository,
                deepLinkRepository = deepLinkRepository,
                sessionRepository = sessionRepository
            )

            is GivingView -> GivingController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                givingRepository = givingRepository,
                fileRepository = fileRepository,
                deepLinkRepository = deepLinkRepository,
                resources = resources,
                sessionRepository = sessionRepository
            )

            is StartIdealTransactionView -> StartIdealTransactionController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is GivingInformationView -> GivingInformationController(
                view = view,
                givingRepository = givingRepository,
                church = church,
                sessionRepository = sessionRepository
            )

            is SelectBankView -> SelectBankController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is EnterDirectDebitAmountView -> EnterDirectDebitAmountController(
                view = view,
                sessionRepositorySubject = sessionRepository
            )

            is EnterIbanView -> EnterIbanViewController(
                view = view,
                givingRepository = givingRepository,
                sessionRepositorySubject = sessionRepository
            )

            is MoneyTransferView -> MoneyTransferController(
                view = view,
                givingRepository = givingRepository,
                deepLinkRepository = deepLinkRepository,
                sessionRepository = sessionRepository
            )

            is PinView -> PinController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is RepeatPinView -> RepeatPinController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is PinConfirmationView -> PinConfirmationController(
                view = view,
                sessionRepository = sessionRepository
            )

            is ForgotPinView -> ForgotPinController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is CreateOrEditCharityView -> CreateOrEditCharityController(
                view = view,
                givingRepository = givingRepository,
                resources = resources,
                sessionRepository = sessionRepository
            )

            is CharityDetailView -> CharityDetailController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                sessionRepository = sessionRepository
            )

            is CharityAmountView -> CharityAmountController(
                view = view,
                sessionRepository = sessionRepository
            )

            is FundraiserNameView -> FundraiserNameController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is CreateOrEditFundraiserView -> CreateOrEditFundraiserController(
                view = view,
                givingRepository = givingRepository,
                fileRepository = fileRepository,
                linkPreviewRepository = linkPreviewRepository,
                sessionRepository = sessionRepository
            )

            is ChurchMemberListView -> ChurchMemberListController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                fileRepository = fileRepository,
                deepLinkRepository = deepLinkRepository,
                church = church,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is UserDetailView -> UserDetailController(
                view = view,
                churchMemberGroupRepository = churchAndGroupMemberRepository,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is UserProfileView -> UserProfileController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is SelectGivingActionView -> SelectGivingActionController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                givingRepository = givingRepository,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is ChooseMediaView -> ChooseMediaController(
                view = view,
                albumRepository = albumRepository,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is CropPhotoView -> CropPhotoController(
                view = view,
                sessionRepository = sessionRepository
            )

            is SettingsView -> SettingsController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                church = church,
                sessionRepositorySubject = sessionRepository
            )

            is MyAccountView -> MyAccountController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                sessionRepository = sessionRepository
            )

            is ChangePasswordView -> ChangePasswordController(
                view = view,
                passwordValidator = passwordValidator,
                sessionRepository = sessionRepository
            )

            is TwoStepsVerificationSettingsView -> TwoStepsVerificationSettingsController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                session = sessionRepository
            )

            is EnableTwoStepsVerificationView -> EnableTwoStepsVerificationController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                sessionRepository = sessionRepository
            )

            is ConfirmTwoStepsVerificationView -> ConfirmTwoStepsVerificationController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is TwoStepsVerificationEnabledView -> TwoStepsVerificationEnabledController(
                view = view,
                sessionRepository = sessionRepository
            )

            is DeleteAccountView -> DeleteAccountController(
                view = view,
                sessionRepository = sessionRepository
            )

            is NotificationSettingsView -> NotificationSettingsController(
                view = view,
                signedInUserRepository = signedInUserRepository,
                groupRepository = groupRepository,
                fileRepository = fileRepository,
                notificationSettingsRepository = notificationSettingsRepository,
                sessionRepository = sessionRepository
            )

            is PaymentSettingsView -> PaymentSettingsController(
                view = view,
                givingRepository = givingRepository,
                sessionRepository = sessionRepository
            )

            is InformationView -> InformationController(
                view = view,
                installedAppInfo = installedAppInfo,
                resources = resources,
                sessionRepositorySubject = sessionRepository
            )

            is FullscreenMediaGalleryView -> FullscreenMediaGalleryController(
                view = view,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository
            )

            is WebView -> WebViewController(
                view = view,
                fileRepository = fileRepository,
                sessionRepositorySubject = sessionRepository,
            )

            else -> null
        }

        // An unknown view type or a missing handler means nothing runs, but the token entry was
        // already removed above in both cases.
        if (controller != null && preparationHandler != null) {
            // With the default thread mode the handler runs on the thread that posted the
            // ViewCreatedEvent, inside the event delivery, and receives the controller typed only
            // as Any.
            preparationHandler(controller)
        }
    }

    // PRIVATE

    private fun getBaseUrl(church: Church): String = church.baseUrl
}
