/*
 * Holds five IdolModel lists at companion level, and the getters hand them out by reference. A
 * caller that adds to or clears a returned list changes what every later caller of that getter
 * sees.
 */
package net.ib.mn.utils

import net.ib.mn.model.IdolModel

class IdolsManager {
    companion object {
        private var allIdols = ArrayList<IdolModel>()
        private var firstList = ArrayList<IdolModel>()
        private var secondList = ArrayList<IdolModel>()
        private var thirdList = ArrayList<IdolModel>()
        private var fourthList = ArrayList<IdolModel>()
        private var fifthList = ArrayList<IdolModel>()

        /**
         * Returns the live list itself, not a copy.
         */
        fun getFirstList(): ArrayList<IdolModel> {
            return firstList
        }
        fun getSecondList(): ArrayList<IdolModel> {
            return secondList
        }
        fun getThirdList(): ArrayList<IdolModel> {
            return thirdList
        }
        fun getFourthList(): ArrayList<IdolModel> {
            return fourthList
        }
        fun getFifthList(): ArrayList<IdolModel> {
            return fifthList
        }
    }
}
