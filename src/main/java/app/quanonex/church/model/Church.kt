/*
 * Defines the fixed set of churches and organizations as enum entries, each carrying its own
 * configuration in constructor properties. Every entry has the same eight values: a batch, five
 * feature flags, a denomination and a string resource id for the my-church group label. An entry
 * passes only the arguments that differ from the constructor defaults, so most entries are bare
 * names. In the entries shown, only batch, isGivingEnabled, denomination and
 * myChurchGroupNameResourceId are ever overridden, so isMyChurchEnabled, isCalendarEnabled,
 * isUserListEnabled and isUserProfileEnabled are true for every entry.
 */
package app.quanonex.church.model

import androidx.annotation.StringRes
import app.quanonex.church.R

enum class Church(
    val batch: Batch = Batch.FIRST,
    val isMyChurchEnabled: Boolean = true,
    val isCalendarEnabled: Boolean = true,
    val isGivingEnabled: Boolean = true,
    val isUserListEnabled: Boolean = true,
    val isUserProfileEnabled: Boolean = true,
    val denomination: Denomination = Denomination.CHURCH,
    @StringRes val myChurchGroupNameResourceId: Int = R.string.page_my_church,
) {
    /**
     * As the first declared entry, this has ordinal 0. Ordinals and the order of entries follow
     * declaration order, so inserting or moving an entry shifts the ordinal of every entry after
     * it. Renaming an entry changes its name and breaks valueOf lookups that use the old name.
     */
    DONKEY,
    PKNZWAMMERDAM,
    PKNJACOBIKERK,
    PKNPIJNACKERENDELFGAUW,
    GKVKRUISKERKWADDINXVEEN,
    PKNGKWOERDENZEGVELD,
    PKNWOUDTSEKERK,
    PKNDOMKERKUTRECHT,
    CGKSCHERPENZEEL,
    PKNHERVORMDAALBURG,
    C3DENHAAG,
    CGKAMERSFOORT,
    PKNIJSSELMONDE,
    PKNJAARSVELD,
    /**
     * First entry to override anything. It changes only the denomination and the label, so it
     * stays in Batch.FIRST with giving and the other flags enabled.
     */
    IZB(
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_izb,
    ),
    PKNHGGOP,
    PKNDOORNMAARTENSKERK,
    PKNGOUDAOOSTPOORT,
    PKNGOUDASINTJANS,
    PKNVOORBURGMARTINI,
    PKNOPENDEKORNHORN,
    PKNBENSCHOP,
    HERVORMDMOERKAPELLE,
    AMSTERDAMCHRISTCHURCH,
    CGKBUNDEMEERSSEN,
    NGKZEIST,
    PKNBETHLEHEMKERKDENHAAG,
    PKNNIEUWVENNEPWITTEKERK,
    PAROUSIAWIJCHEN,
    PKNNIEUWEKERKUTRECHT,
    PKNKRIMPENARKRANK,
    PKNSIONKERKHOUTEN,
    PKNSOMMELSDIJK,
    HGNIEUWPOORT,
    PKNVOORTHUIZEN,
    PKNDENIEUWERANKSGRAVEZANDE,
    PKNNICOLAIKERKUTRECHT,
    PKNROZENBURG,
    PKNBETHELKERKWADDINXVEEN,
    PKNBETHELKERKBARENDRECHT,
    PKNHGHG,
    PKNVEENENDAAL,
    PKNDERANKWADDINXVEEN,
    PLEINKERKWATERINGEN,
    HGWOERDEN,
    PKNONTMOETINGNAALDWIJK,
    /**
     * Catholic entries pair Denomination.CATHOLIC with the shared my_church_group_name_catholic
     * label. The same pair appears on PAROCHIESTERREDERZEEZEEWOLDE, RKPAXCHRISTI and
     * RKPAROCHIEH3EENHEID.
     */
    RKVENRAY(
        denomination = Denomination.CATHOLIC,
        myChurchGroupNameResourceId = R.string.my_church_group_name_catholic,
    ),
    HERVORMDPUTTEN,
    DEWEGWIJZERALMERE,
    PWAMERONGEN,
    PKNONTMOETINGSKERKBERGAMBACHT,
    DEBRUGEINDHOVEN,
    PKNWITTEKERKNOORDWIJKERHOUT,
    BAPTISTENICHTHUSWADDINXVEEN,
    HAVENONTMOETINGSKERKALBLASSERDAM,
    PKNKAPELLEBIEZELINGEEVERSDIJKMOZESKERK,
    HGSLIEDRECHT,
    PKNHOORNZWAAGBLOKKER,
    PWZOETERMEERNOORD,
    GEREFORMEERDEGEMEENTEMOERKAPELLE,
    PKNKERKOPZUILENUTRECHT,
    HERVORMDREEUWIJK,
    HERVORMDEGEMEENTEWILLIGELANGERAK,
    HGMEERKERK,
    HGHASSELT,
    HGHEIBOEICOP,

    /**
     * These five entries turn off giving and nothing else, so they keep Batch.FIRST,
     * Denomination.CHURCH and the default page_my_church label.
     */
    HERVORMDVEENENDAALJULIANAKERK(isGivingEnabled = false),
    HERVORMDVEENENDAALWESTERKERK(isGivingEnabled = false),
    HERVORMDVEENENDAALVREDESKERK(isGivingEnabled = false),
    HERVORMDVEENENDAALOUDEKERK(isGivingEnabled = false),
    HERVORMDVEENENDAALKERKINOOST(isGivingEnabled = false),

    PKNZEISTPNIEL,
    PKNZEISTOOSTERKERK,
    PKNZEISTBETHEL,
    VEGVLAARDINGEN,
    NGKRIJNWAARDEUTRECHT,
    PKNECHTENERBRUGOOSTERZEE,
    HGURKDEBRON,
    PKNHEUSDEN,
    KRUISKERKDIEVER,
    PKNHOOGVLIETDORPSKERK,
    PKNBOSKOOP,
    INTERKERKELIJKDOVENPASTORAAT(
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_idp,
    ),
    STICHTINGALONGSIDERS(
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_alongsiders,
    ),
    CGKDOKKUM,
    PKNALBLASSERDAMICHTHUSKERK,
    EVANGELISCHEKERKRAFAELGOUDA,
    HERVORMDLOOSDRECHTSIJPEKERK,
    HGNUNSPEETDEKAPEL,
    CGKAMSTERDAMVIANOVA,
    PKNALPHENSIONSKERK,
    CHRISTENGEMEENTEHARTVANBRABANT,
    PKNSGRAVENZANDENOORDERBRUG,
    PKNDRIEBERGEN,
    PKNEMMELOORD,
    PKNOOSTSOUBURG,
    PKNVALKENBURGDEGOEDEHERDER,
    BAPTISTENGEMEENTEMIDDENBETUWE,
    HERVORMDWESTERHAAR,
    PKNNAARDEN,
    PKNCOEVORDEN,
    PKNMAASSLUIS,
    GKDEMORGENSTERPAPENDRECHT,
    CGKVDEVERBINDINGHILVERSUM,
    PKNBOOMHOFKERKGRAMSBERGEN,
    HGSTOLWIJKWIJKGEMEENTE1,
    VEGDESCHUTSEROTTERDAM,
    GKVDEKONINGSHOFAPELDOORN,
    PKNLOPIKBRUGKERK,
    PKNTUBBERGEN,
    HHGSTOLWIJKPNIEL,
    PAROCHIESTERREDERZEEZEEWOLDE(
        denomination = Denomination.CATHOLIC,
        myChurchGroupNameResourceId = R.string.my_church_group_name_catholic,
    ),
    HGSCHOLLEVAARHWSONTMOETINGSKERK,
    PGUTRECHTDEFLUISTERSTILLESTEM,
    CGKROTTERDAMONTMOETINGSKERK,
    HGSCHERPENZEEL,
    PKNAPPELSCHA,
    PKNSASSENHEIM,
    PKNEDEDEOPENHOF,
    PKNDELDEN,
    CGKERMELO,
    PKNGOUDAONTMOETINGSKERK,
    PKNHATTEM,
    HGNIJKERKDEFONTEIN,
    CGALBLASSERDAM,
    CVGOASE,
    PKNALPHENGOEDEBRON,
    PGUTRECHTKERKWEST,
    PKNGRAFTDERIJP,
    EGREGENBOOGNOORDVEENENDAAL,
    GKGELDERMALSEN,
    PKNGOUDAPAULUSKERK,
    PINKSTERGEMEENTEICHTUSZAANDAM,
    HGSCHOONHOVEN,
    PKNAMERSFOORTDEBRUG,
    CGKZIERIKZEE,
    PKNUTRECHTTUINDORPKERK,
    VEGLEVENDWATEREMMELOORD,
    LUTHERSUTRECHTZEIST,
    HERVORMDGENEMUIDEN,
    /**
     * The only first-batch entry that both disables giving and switches to
     * Denomination.ORGANIZATION. It overrides three of the eight defaults.
     */
    BISDOMROTTERDAM(
        isGivingEnabled = false,
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_bisdom,
    ),
    HERVORMDZWIJNDRECHTLINDTSEHOF,
    ICFUTRECHT,
    PKNBODEGRAVENEMMAUS,
    KERKINNESSELANDE,
    PKNDROGEHAM,
    PKNLINSCHOTEN,
    PKNHERWIJNEN,
    HERVORMDEDESIONKERK,
    HGMONSTER,
    PKNROTTERDAMGELOVENINSPANGEN,
    PKNHAZERSWOUDEDEKORENAAR,
    PKNULRUM,
    RAFAELALMERE,
    PKNSPIJKENISSEDEBRUG,
    PKNUTRECHTJOHANNESCENTRUMGEMEENTE,
    PKNNIJMEGEN,
    PKNDELFSHAVENPELGRIMVADERSKERK,
    PKNMIJNSHEERENLAND,
    PKNSCHERPENZEELDEACHTHOEK,
    PKNVLAARDINGENGROTEKERK,
    HERVORMDEDENIEUWEKERK,
    PKNMAARSSENICHTHUS,
    GERGEMGRONINGEN,
    PKNUITHOORN,
    PKNMEERKERKICHTHUSKERK,
    PKNWAALWIJK,
    PKNHERVORMDGOES,
    PKNDELFT,
    SAMENWERKINGSGEMEENTELISSE,
    GKVSCHEVENINGENICHTHUSKERK,
    PKNHERVORMDLOPIK,
    PKNNIJKERKVREDESKERK,
    PKNIJSSELMUIDENDEBRON,
    PKNZOUTELANDE,
    PKNOOLTGENSPLAAT,
    EMPOWERCHURCHMEPPEL,
    GOCHURCH,
    HERVORMDEDEARKGEMEENTE,
    CGKRIDDERKERKELIMKERK,
    HERVORMDEDEKLEOPASGEMEENTE,
    PKNGKSTRIJEN,
    REDEEMERINTERNATIONALCHURCH,
    PKNHERVORMDBERGAMBACHT,
    ALIVEMINISTRIESBAARN,
    /**
     * Although it is an organization, this entry's label points at my_church_group_my_timeline,
     * not a my_church_group_name_* resource.
     */
    LEGERDESHEILSMIDDENNEDERLAND(
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_my_timeline,
    ),
    PKNBARENDRECHTCARNISSEHAVEN,
    PKNKATWIJKAANZEE,
    PKNMAASLAND,
    CGALTENA,
    PKNHEERDE,
    PKNAPELDOORNEBENHAEZER,
    PKNHOUTEN,
    PKNGOUDAWESTERKERK,
    PKNRIDDERKERKDELEVENSBRON,
    LIFEWINTERSWIJK,
    /**
     * Shares the name prefix of LEGERDESHEILSMIDDENNEDERLAND but uses a different label resource,
     * my_church_group_name_my_region.
     */
    LEGERDESHEILSNOORDWEST(
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_my_region,
    ),
    PGALMELODEBANIER,
    PKNLSSEMMAUSGEMEENTE,
    PKNOUDALBLAS,
    PKNMONTFOORT,

    // New batch

    PKNHARDINXVELD(
        batch = Batch.SECOND
    ),
    /**
     * Entries below the existing marker comment repeat batch = Batch.SECOND one by one, because
     * the default is Batch.FIRST whatever the position. A new entry added here without that
     * argument falls into the first batch.
     */
    PKNNIEUWLEKKERLAND(
        batch = Batch.SECOND
    ),
    PKNAMERSFOORTADVENTKERK(
        batch = Batch.SECOND
    ),

    PKNVOORHOUTKLEINEKERK(
        batch = Batch.SECOND
    ),

    /**
     * Combines the second batch with the same Catholic denomination and label pairing used by the
     * first-batch Catholic entries.
     */
    RKPAXCHRISTI(
        batch = Batch.SECOND,
        denomination = Denomination.CATHOLIC,
        myChurchGroupNameResourceId = R.string.my_church_group_name_catholic,
    ),

    VEGGOUDA(
        batch = Batch.SECOND
    ),

    /**
     * The only second-batch entry that disables giving while keeping the default CHURCH
     * denomination and page_my_church label.
     */
    PROPERTYOFJESUS(
        batch = Batch.SECOND,
        isGivingEnabled = false,
    ),

    GKVVALKENBURG(
        batch = Batch.SECOND
    ),

    /**
     * A second-batch organization with its own label resource. Giving and the other flags stay
     * enabled.
     */
    VKB(
        batch = Batch.SECOND,
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_vkb,
    ),

    PKNGKSLIEDRECHT(
        batch = Batch.SECOND
    ),

    PKNNOORDERLICHTBLIJDORP(
        batch = Batch.SECOND
    ),

    PKNGKNIEUWENDIJK(
        batch = Batch.SECOND
    ),

    PKNROUVEENSTAPHORST(
        batch = Batch.SECOND
    ),

    GKVVOORBURGFRANSEKERK(
        batch = Batch.SECOND
    ),

    OPENKERKLOMMELKOLONIE(
        batch = Batch.SECOND
    ),

    PKNSCHEVENINGENBETHELKERK(
        batch = Batch.SECOND
    ),

    PKNZUIDLAND(
        batch = Batch.SECOND
    ),

    BGHARDERWIJK(
        batch = Batch.SECOND
    ),

    PKNGKEPEREGENBOOGKERK(
        batch = Batch.SECOND
    ),

    GERGEMKAMPEN(
        batch = Batch.SECOND
    ),

    /**
     * Organization entry whose label resource is my_church_group_name_schoolplein, so it does not
     * fall back to page_my_church.
     */
    PKNPIONIERSPLEKZINOPSCHOOL(
        batch = Batch.SECOND,
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.my_church_group_name_schoolplein,
    ),

    PKNPOORTUGAAL(
        batch = Batch.SECOND
    ),

    GERGEMROTTERDAM(
        batch = Batch.SECOND
    ),

    PKNHEINKENSZAND(
        batch = Batch.SECOND
    ),

    LEEFMIJDRECHT(
        batch = Batch.SECOND
    ),

    PKNBERGENTHEIM(
        batch = Batch.SECOND
    ),

    JESUSREVIVAL(
        batch = Batch.SECOND
    ),

    PKNACHTERBERGHERVORMD(
        batch = Batch.SECOND
    ),

    HOUSEOFMIRACLES(
        batch = Batch.SECOND
    ),

    HERVORMDEDEOUDEKERK(
        batch = Batch.SECOND
    ),

    PKNKLAASWAALHERVORMD(
        batch = Batch.SECOND
    ),

    PKNPIJNACKERDELFGAUWONTMOETINGSKERK(
        batch = Batch.SECOND
    ),

    REDEEMERDELFT(
        batch = Batch.SECOND
    ),

    PKNMARRUMGODEHARDUSKERK(
        batch = Batch.SECOND
    ),

    HERVORMDEDEBETHELKERK(
        batch = Batch.SECOND
    ),

    PKNDEWESTEREEN(
        batch = Batch.SECOND
    ),

    /**
     * The only entry that uses Denomination.JEWISH, paired with its own
     * my_church_group_name_jewish label.
     */
    LJGDENHAAG(
        batch = Batch.SECOND,
        denomination = Denomination.JEWISH,
        myChurchGroupNameResourceId = R.string.my_church_group_name_jewish,
    ),

    PKNHENDRIKIDOAMBACHTDEARK(
        batch = Batch.SECOND
    ),

    CGKVWOERDEN(
        batch = Batch.SECOND
    ),

    RKPAROCHIEH3EENHEID(
        batch = Batch.SECOND,
        denomination = Denomination.CATHOLIC,
        myChurchGroupNameResourceId = R.string.my_church_group_name_catholic,
    ),

    /**
     * Unlike the other organizations, its label is the general R.string.groups resource. Like
     * BISDOMROTTERDAM, it also disables giving.
     */
    STICHTINGKINGSMEN(
        batch = Batch.SECOND,
        isGivingEnabled = false,
        denomination = Denomination.ORGANIZATION,
        myChurchGroupNameResourceId = R.string.groups,
    ),

    /**
     * The trailing comma after the named argument is allowed by Kotlin and leaves the entry's
     * meaning unchanged.
     */
    EGBOMMELERWAARD(
        batch = Batch.SECOND,
    ),
    /**
     * The semicolon ends the entry list. Any properties or functions added to this enum must be
     * declared after it.
     */
    ;
}
