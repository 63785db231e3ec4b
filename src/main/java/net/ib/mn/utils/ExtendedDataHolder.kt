/*
 * Keeps values by string key in one map, shared through the companion's single instance, so one
 * component can put data that another reads until clear is called.
 */
package net.ib.mn.utils

class ExtendedDataHolder {
    private val dataMap: HashMap<String, Any> = HashMap()

    fun putData(name: String, value: Any) {
        dataMap[name] = value
    }

    /**
     * Stored values are non-null, so null here means the name was never put or has been cleared.
     */
    fun getData(name: String): Any? {
        return dataMap[name]
    }

    fun hasData(name: String): Boolean {
        return dataMap.containsKey(name)
    }

    fun clear() {
        dataMap.clear()
    }

    companion object {
        private val instance: ExtendedDataHolder = ExtendedDataHolder()

        fun getInstance(): ExtendedDataHolder {
            return instance
        }

        @JvmStatic
        fun getSharedHolder(): ExtendedDataHolder {
            return getInstance()
        }
    }
}
