/*
 * An immutable snapshot combining a claim flag, a day index, a streak count and a Reward.
 */
package com.game.woodscrew

data class DailyStatus(val canClaim: Boolean, val dayIndex: Int, val streak: Int, val reward: Reward)
