/*
 * Builds random passphrases from one of two fixed word lists, German or English, chosen at each
 * call by the flag Sprache.deutsch. Both lists are parsed once, when the object is first used.
 * Every draw, for the words and for the trailing number, comes from one shared SecureRandom.
 * Callers only call vorschlag and need no setup or call order.
 */
package de.brimero.klarblick

import java.security.SecureRandom

/** Erzeugt Passphrasen in der gerade aktiven Sprache: vier Wörter und eine zweistellige Zahl, etwa „apfel-berg-boot-hund-42". */
object Wuerfel {

    /**
     * A single SecureRandom, created with the object and reused for every draw. Its nextInt(bound)
     * spreads results evenly over 0 until bound.
     */
    private val random = SecureRandom()

    /**
     * Trimming keeps the leading and trailing line breaks from producing an empty first or last
     * entry. Splitting on any run of whitespace makes line wrapping and indentation irrelevant.
     * distinct keeps a word listed twice from gaining double weight in the draw. Words are spelled
     * without umlauts, as bruecke, koenig and loewe show. The list must stay non-empty, since
     * nextInt(0) throws IllegalArgumentException.
     */
    private val WOERTER = """
        abend ahorn akte alarm album alpen ampel anker antwort apfel april arena armband atlas auge august auto
        bach backe bagger bahn balkon ball banane band bank bart bauer baum becher beere berg besen bett biene
        bild birne blatt blitz blume boden bogen bohne boot brief brille brot bruecke brunnen buch burg busch butter
        cello chor clown dach dackel dampf daumen decke delfin deich dorf drache draht dusche
        eber ecke efeu eiche eimer eis elch engel ente erbse erde esel eule
        fabrik faden fahne falke farbe fass feder fee fehler feld fels fenster ferien fest feuer filz fisch flagge
        flasche floh flocke floete fluss fohlen forelle foto frosch frucht funke gabel gans garten gast gebirge geige
        geld gemuese gips gitarre glas glocke gold gras graben griff gurke gurt hafen hagel hahn haken halle hammer
        hand harfe hase haus hecke hefe heft held helm hemd herbst herd herz heu himmel hirsch hobel hof hoehle
        holz honig horn hose hotel huhn hund hut igel insel jacke jaguar januar joghurt juli juni kabel kaffee
        kahn kakao kamel kamin kamm kanal kanne kanu kappe karte kasse kater katze kegel keks keller kerze kessel
        kette kiefer kino kirche kirsche kissen kiste klee knopf koch koffer kohl komet koenig kopf korb korn kran
        kranz kreide kreis krone kruemel kuchen kugel kuh kutsche lager lampe land laterne laub leiter lerche licht
        linde lineal loch loewe loeffel luchs luft lupe mais mantel mappe markt marmor maske mauer maus meer mehl
        meise melone messer milch minze moewe mond moor moos motor muehle muenze muschel nadel nagel nase nebel
        nest netz nudel nuss oase ofen ohr oktober oliven onkel oper orange orgel otter paket palme papier park
        pause pedal pfanne pfeffer pfeil pferd pflaume pilot pilz pinsel planet platz pokal pony post puppe quark
        quelle rabe rad rahmen rakete rasen rathaus raupe regal regen reh reifen reis rettich ring robbe rock
        roller rose rucksack ruder saal saft sahne salat salz samen sand sattel schaf schal schale schiff schild
        schirm schloss schnee schraube schuh schule schwan see segel seife seil sessel sichel sieb silber sofa
        sommer sonne spaten spiegel spinat spinne sport stall stern stiefel stift strand strauch strom stuhl sturm
        suppe tafel tal tanne tante tasche tasse taube teich teller tennis teppich tiger tisch toast tomate topf
        tor traktor traube treppe trommel tuch tulpe tunnel turm uhr ufer umhang vase vogel vulkan waage wagen
        wal wald wand wanne wappen watte welle wespe wiese wind winter wolke wolle wurm wurst zange zaun zebra
        zelt ziege ziegel zimmer zirkus zitrone zucker zug zwerg zwiebel
    """.trim().split(Regex("\\s+")).distinct()

    /**
     * Parsed the same way as the German list. Only the set of distinct words matters, not their
     * order or grouping. Each added word widens the range of every pick.
     */
    private val WORDS = """
        able acorn actor adult agent alarm album alive amber angle apple april arena arrow aspen atlas aunt
        autumn bacon badge baker banjo basil beach beard berry bench bike birch bison blade blank blaze bloom
        board boat bonus book boots brave bread brick bridge brook broom brush bubble bucket cabin cable cactus
        cake camel camp candle canoe canyon cape card cargo carpet carrot castle cedar chair chalk charm cheese
        cherry chess chime circle city clay cliff clock cloud clover coast cobalt cocoa coin comet coral corn
        cotton couch cove crane creek crown crumb daisy dance dawn delta desert dinner dolphin donkey dove dragon
        dream drum dune eagle earth echo elbow elder ember engine fabric falcon fancy farm feather fern ferry
        field finch flame flute forest frame frost fruit garden garlic gentle ginger glove goat gold grape grass
        grove guitar hammer harbor hazel heart hedge helmet herb heron hill honey horse house island ivory jacket
        jelly jewel jungle kayak kettle kitten koala ladder lake lamp lantern lemon lemur lily linen lizard lotus
        lunar maple marble meadow melon mango mirror moon moss motor mouse mural nectar nest noodle north novel
        oasis ocean olive onion opera orange orchid otter oven paddle paint palm panda paper parrot pasta peach
        pearl pebble pencil penny pepper piano pillow pilot pine pizza planet plum pocket pond poppy prism puzzle
        quail quartz quill rabbit radio rain raven reef ribbon river robin rocket rose sail salad sand scarf
        shell shore silver sketch slate snow spoon spring spruce squid star stone storm straw sugar summer sunny
        swan table teapot thyme tiger toast tomato tower train tulip tunnel turtle valley velvet violet walnut
        water wheat willow window winter wolf yacht yarn zebra anchor basket beacon branch breeze button canvas
        copper cricket diamond fiddle flower fossil galaxy garage glider hammock harvest jasmine kernel lagoon
        magnet meteor mitten nutmeg orchard picnic pigeon pretzel pumpkin quiver radish saddle sailor shadow
        shovel signal spider spirit sponge stream sunset tablet temple thunder ticket timber toffee trail trophy
        walrus wagon whale whistle wizard woolen zipper acre aloe arch bark bean bell bird bowl brass bulb cart
        clam cord crab dish dock fawn fish flag foam frog gate gear glow gull harp hawk hive hook iris jade kite
        knot lace leaf lime lynx mint mule nail opal pear pier pony rock roof rope sage seal seed sock soap tent
        tide toad twig vase vine wave wren yolk brown green white black candy chive clove cream curry dates fudge
        guava mocha pecan salsa syrup wafer yeast
    """.trim().split(Regex("\\s+")).distinct()

    /**
     * Returns four hyphen-joined words followed by a two-digit number, such as
     * "tiger-moon-salad-boat-57". Each word is drawn independently and with replacement, so one
     * passphrase can contain the same word twice.
     */
    fun vorschlag(): String {
        // Sprache.deutsch is read anew on every call, so a language change takes effect with the
        // next suggestion without rebuilding either list.
        val woerter = if (Sprache.deutsch) WOERTER else WORDS
        // nextInt(90) yields 0 to 89, so the suffix runs from 10 (draw 0) to 99 (draw 89) and
        // never has one or three digits. joinToString puts hyphens only between the four words, so
        // the explicit "-" before the number is needed.
        return (1..4).joinToString("-") { woerter[random.nextInt(woerter.size)] } +
            "-" + (10 + random.nextInt(90))
    }
}
