package holders

import completers.ResultCompleter

/** A completer still to be set, or null once set. */
class CompleterHolder(var completer: ResultCompleter?)
