/*
 * Holds one computed set of use-case data: the app and camera use cases, the camera lists to
 * attach, keep and detach, the configs, and a primary plus an optional secondary stream-spec
 * result.
 */
package camera.usecase

import Q.d_2
import y.u0_2

data class CalculatedUseCaseInfo(
    val appUseCases: LinkedHashSet<*>,
    val cameraUseCases: ArrayList<*>,
    val cameraUseCasesToAttach: ArrayList<*>,
    val cameraUseCasesToKeep: ArrayList<*>,
    val cameraUseCasesToDetach: ArrayList<*>,
    val streamSharing: d_2?,
    val placeholderForExtensions: u0_2?,
    val useCaseConfigs: HashMap<*, *>,
    val primaryStreamSpecResult: StreamSpecQueryResult,
    val secondaryStreamSpecResult: StreamSpecQueryResult?,
)
