// Stand-in for the outside runtime utilities: the languages a view can be named in.
package com.e1c.g5rt.utils.common

enum class LangAlias { English }
