package bundesliga

import android.content.Context

/** Created by the controller with the app context; it holds nothing else yet. */
class EpgCache(context: Context)
