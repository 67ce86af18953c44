// Stand-in for the TreeSQL query engine (not rebuilt): a connection's cache.
package com.e1c.g5.treesql.execution.cache

interface ITreeSqlCache
