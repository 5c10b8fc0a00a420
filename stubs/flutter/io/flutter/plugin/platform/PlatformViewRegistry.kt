// Stand-in for Flutter's Android embedding (no registry here serves it): plain, with only the
// members this app uses. The compositor side finds a factory by its view type with getFactory.
package io.flutter.plugin.platform

class PlatformViewRegistry {
    private val factories = mutableMapOf<String, PlatformViewFactory>()

    /**
     * False when the view type already has a factory.
     */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (factories.containsKey(viewTypeId)) return false
        factories[viewTypeId] = factory
        return true
    }

    fun getFactory(viewTypeId: String): PlatformViewFactory? = factories[viewTypeId]
}
