/*
 * Builds the public IG5DataLayer entry point by passing a connections manager, a converter storage
 * and an extra structural value factory provider to the internal G5DataLayer. Only the connections
 * manager is required. When the other two are omitted, a shared storage that offers no converters
 * and a fresh EmptyStructuralValueFactoryProvider are used instead.
 */
package com.e1c.g5.datalayer

import com._1c.dmf.comparator.converters.IRelationsConverter
import com.e1c.g5.datalayer.typemirrors.EmptyStructuralValueFactoryProvider
import com.e1c.g5.datalayer.typemirrors.spi.IStructuralValueFactoryProvider
import com.e1c.g5.datalayer.views.ITableView
import com.e1c.g5.internal.datalayer.G5DataLayer
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager
import com.e1c.g5rt.datalayer.migration.comparison.IG5ConverterStorage
import com.e1c.g5rt.datalayer.migration.comparison.contexts.IViewComparisonContext
import com.e1c.g5rt.datalayer.migration.comparison.converters.IControlG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFieldConverter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IFilterG5Converter
import com.e1c.g5rt.datalayer.migration.comparison.converters.IViewConverter
import com.e1c.g5rt.datalayer.migration.comparison.model.ConfigurationMigrationModel
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.newmodel.INewViewParametersHolder
import com.e1c.g5rt.datalayer.migration.comparison.parameterholders.model.oldmodel.IOldViewParametersHolder
import com.e1c.g5rt.types.IG5Type

object G5DataLayerFactory {
    /**
     * JvmOverloads gives Java callers overloads with one, two or three arguments, so Java code
     * gets the same defaults as Kotlin callers.
     */
    @JvmOverloads
    fun create(
        databaseConnectionsManager: IDatabaseConnectionsManager,
        converterStorage: IG5ConverterStorage = EmptyConverterStorage,
        additionalStructuralValueFactoryProvider: IStructuralValueFactoryProvider<IG5Type> = EmptyStructuralValueFactoryProvider()
    ): IG5DataLayer = G5DataLayer(
        databaseConnectionsManager,
        converterStorage,
        additionalStructuralValueFactoryProvider
    )

    /**
     * Stateless singleton whose every getter returns an empty set, so a data layer built with it
     * has no entity, filter, attribute, control or relation converters to apply.
     */
    private object EmptyConverterStorage : IG5ConverterStorage {
        override fun getEntityConverters(): Set<IViewConverter> = emptySet()

        override fun getFilterConverters(): Set<IFilterG5Converter> = emptySet()

        override fun getAttributeConverters(): Set<IFieldConverter> = emptySet()

        override fun getControlConverters(): Set<IControlG5Converter> = emptySet()

        override fun getOldRelationsConverters(): Set<IRelationsConverter<ConfigurationMigrationModel, ITableView, IOldViewParametersHolder, IViewComparisonContext>> =
            emptySet()

        override fun getNewRelationsConverters(): Set<IRelationsConverter<ConfigurationMigrationModel, ITableView, INewViewParametersHolder, IViewComparisonContext>> =
            emptySet()
    }
}
