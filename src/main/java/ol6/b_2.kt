package ol6

/**
 * A providers category, as the providers list shows it; a click on its "all" opens its full list.
 */
class b_2
