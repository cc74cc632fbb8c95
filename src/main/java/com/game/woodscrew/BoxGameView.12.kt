package com.game.woodscrew

import android.content.Context
import android.view.View

class BoxGameView(context: Context) : View(context) {

    private var ox  = 0f
    private var oy  = 0f

    /**
     * PS and RS are nested rather than inner classes, so their instances hold no reference to the
     * enclosing view.
     */
    class PS {
        var ox      = 0f;  var oy  = 0f
        var fallAt  = -1f
        var rot     = 0f
        var started = false; var dir = 1f
        var vx = 0f; var vy = 0f; var vr = 0f; var sv = 0f; var dead = false
        var sw      = 0f
        var creak   = 0f
        var lastPiv = -1
    }

    class RS(var x: Float, var y: Float, var sc: Float) {
        var rot   = 0f;  var t     = 0f
        var shake = 0f;  var delay = 0f
        var fx = 0f;     var fy    = 0f
        /**
         * fsc and fade start at 1, unlike the zero defaults around them.
         */
        var fsc = 1f;    var fade  = 1f
        var dur = 0.42f
        var landed   = false
        var flying   = false
        var fadeOut  = false
        var us       = 0f;   var usDur = 0f
        var sq       = 0f;   var sqv   = 0f
    }

}
