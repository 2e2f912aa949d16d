/*
 * Declares an empty open class, so other code can subclass it.
 */
package com.npaw.youbora.lib6.orange

open class OrangeAdapter
