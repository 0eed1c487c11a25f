/*
 * Holds the message patterns as compile-time constants, plus a few getter functions, grouped by
 * area, and turns them into text or exceptions. format fills a pattern, each get...Exception
 * factory wraps that text in its exception type, and the String extensions at the end make the
 * same calls with the key as receiver. Nothing is cached: every call parses a new MessageFormat
 * and builds a new exception.
 */
package kd.bos.olapServer.tools

import kd.bos.olapServer.common.NotSupportedException
import java.text.MessageFormat

/**
 * The messages of the server and the factories that build exceptions from them.
 *
 * A message is a java.text.MessageFormat pattern: {0}, {1}, ... are replaced by the arguments the
 * caller passes, each written as its toString() (arrays as their contents), so numbers are never
 * regrouped or rounded. Placeholders without an argument are left empty.
 */
object Res {

    // region common
    const val commonException_1 = "Failed to decompress the data."
    /**
     * Two arguments, index then count, e.g. format(commonException_2, 7, 5) gives "Index 7 is out
     * of range; the count is 5.".
     */
    const val commonException_2 = "Index {0} is out of range; the count is {1}."
    /**
     * No placeholder: any arguments a caller passes are filled into slots that the pattern never
     * reads, so they do not show.
     */
    const val CommonException_3 = "Index out of range."
    const val commonException_4 = "Unsupported element byte size {0}; it must be 1 to 4."
    const val commonException_5 = "The value {0} cannot be stored; it must not be negative."
    const val commonException_6 = "Row {0} does not belong to any member."
    const val CommonException_7 = "Unsupported command action: {0}."
    const val commonException_8 = "Unsupported data format: {0}."
    const val CommonException_9 = "There are no more elements."
    /**
     * With no argument the message reads "Unsupported type in version .".
     */
    const val CommonException_10 = "Unsupported type in version {0}."
    const val cancelCommadException_1 = "The command was cancelled."
    const val cellSetException_1 = "The coordinates must hold {0} values, one for each dimension."
    /**
     * {1} follows the period with no space, so the second value must bring its own separator; when
     * it is left out, the text ends at "seconds.".
     */
    const val computingContextException_1 = "The command timed out after {0} seconds.{1}"
    const val MembersKeyException_1 = "Index {0} must not be negative."
    /**
     * The count of members comes first and the index second, the reverse of
     * MembersKeyException_1's single index.
     */
    const val MembersKeyException_2 = "The key holds {0} members; index {1} is out of range."
    const val PropertyBagException_1 = "Invalid property name: {0}."
    const val VersionException_1 = "Invalid version: {0}."
    // endregion

    // region collections, data entities
    const val mutableBitSetException_1 = "Bit index {0} is out of range; the size is {1}."
    const val numberToElementMapException_1 = "No element is mapped to number {0}."
    const val metadataCollectionException_1 = "An item named {0} already exists."
    const val MetadataCollectionException_2 = "Index {0} is out of range; the collection holds {1} items."
    const val metadataCollectionException_3 = "Item {0} does not exist."
    /**
     * The item is the second argument although it comes first in the text, e.g.
     * format(MetadataCollectionException_4, "cube1", "Sales") gives "Item Sales does not exist in
     * cube1.".
     */
    const val MetadataCollectionException_4 = "Item {1} does not exist in {0}."
    const val DynamicSizeRangeCollectionTException_1 = "The range collection is empty."
    const val ZipIntSerializerException_1 = "No integer serializer can store the maximum value {0}."
    const val InputRowListException_1 = "The dimension key at position {0} is invalid; the member was not found."
    /**
     * {0} is the row limit, not the number of rows the caller tried to write.
     */
    const val InputRowListException_2 = "Too many rows; at most {0} rows can be written at once."
    // endregion

    // region memory mapped files
    const val abstractMetadataException_1 = "The file is not of type {0}."
    const val abstractMetadataException_2 = "The file format version {0} does not match the expected version {1}."
    const val abstractMetadataException_3 = "Size {0} is out of range."
    const val baseStackException_1 = "Corrupt variable-length integer at position {0}."
    /**
     * Three arguments in order: file, requested size, actual length in bytes.
     */
    const val MappedFileException_1 = "The read-only file {0} cannot be mapped to {1} bytes; its length is {2} bytes."
    const val MinBitmapIndexException_1 = "Index {0} is out of range; the count is {1}."
    const val minDimensionKeysListException_1 = "No dimension member for bitmap index {0}."
    /**
     * The 63 is fixed text; only the pending count is an argument.
     */
    const val minDimensionKeysListException_2 = "{0} pending values exceed the 63 that one block can hold."
    const val minDimensionKeysListException_3 = "Index {0} is out of range; the count is {1}."
    /**
     * The value is the third argument after the two bounds, e.g. (0, 9, 12) gives "The value 12 is
     * out of range; it must be between 0 and 9.".
     */
    const val mutableCanSetListCombinationException_1 = "The value {2} is out of range; it must be between {0} and {1}."
    const val mutableHeapByteException_1 = "The heap buffer cannot grow beyond 2 GB."
    const val MutableListWithNullException_1 = "The value cannot be converted to the list type."
    /**
     * The last index is the caller's third argument and is not worked out from the count here.
     */
    const val runLengthMutableListIntException_1 = "Index {0} is out of range; the count is {1}, so the last index is {2}."
    // endregion

    // region metadata
    const val AbstractAggUnitDependencyContainer_1 = "The aggregation formulas of member {1} in dimension {0} refer to each other in a cycle."
    const val aggFactorMetadataCommandException_1 = "The member has a calculation expression that is not an aggregation."
    const val aggFactorMetadataCommandException_2 = "Unsupported aggregation factor item type: {0}."
    const val aggFactorMetadataCommandException_3 = "The aggregation operator {0} is not supported for dynamic calculation."
    /**
     * Three arguments: dimension, then the referring item, then the item referred to.
     */
    const val aggFactorMetadataCommandException_4 = "Circular aggregation in dimension {0}: {1} refers to {2}."
    const val aggFactorMetadataCommandException_5 = "The aggregation factor {0} is given more than once for member {1}."
    const val aggFactorMetadataCommandException_6 = "No aggregation factor with the id of {0}."
    const val aggFactorMetadataCommandException_7 = "The command {0} changes the aggregation factor {1} more than once."
    const val aggFactorMetadataCommandException_8 = "The aggregation factor with id {0} is named {1}; the name cannot be changed."
    const val aggFactorMetadataCommandException_9 = "The aggregation factor member {0} does not exist in dimension {1}."
    const val aggShieldRuleBlackListBuilderException_1 = "The aggregation shield rule {0} must list at least one dimension."
    const val aggShieldRuleDataPartitionMetadataItemException_1 = "Data partitioning needs a cube with the dimensions Year and Period: {0}."
    const val aggShieldRuleDataPartitionMetadataItemException_2 = "The past periods must be given and must not repeat: {0}."
    /**
     * Command first, then the period; the same order as the next message.
     */
    const val aggShieldRuleDataPartitionMetadataItemException_3 = "Command {0}: the period {1} does not exist."
    const val aggShieldRuleDataPartitionMetadataItemException_4 = "Command {0}: the period {1} is dynamically calculated and cannot be a past period."
    const val AggShieldRuleException_1 = "The aggregation shield rule names a dimension more than once: {0}."
    const val AggShieldRuleMetadataCommandException_1 = "The aggregation shield rule {1} already exists in cube {0}."
    const val AggShieldRuleMetadataCommandException_2 = "The dimension list must be given and must not repeat a dimension: {0}."
    const val AggShieldRuleMetadataCommandException_3 = "Cube {0} has no dimension named {1}: {2}."
    const val AggShieldRuleMetadataCommandException_4 = "The command holds an item that is not an aggregation shield rule: {0}."
    const val AggShieldRuleMetadataCommandException_5 = "The aggregation shield rule {1} does not exist in cube {0}."
    /**
     * Four arguments: cube, dimension, member, rule; the pattern's highest index is 3, so four
     * slots are always built.
     */
    const val AggShieldRuleMetadataCommandException_6 = "Cube {0}: member {2} of dimension {1} uses the aggregation shield rule {3}, so the rule cannot be dropped."
    /**
     * 16777215 is plain text in the pattern and is not a formatted argument.
     */
    const val CubeException_1 = "The cube would have {0} partitions; at most 16777215 are allowed."
    const val CubeMetadataCommandException_1 = "Cube {0} holds data and cannot be dropped."
    const val cubeWorkspaceRebuilderException_1 = "{0} does not exist in the source cube."
    const val dimensionMetadataCommandException_1 = "The name {0} is already used by a dimension or measure of cube {1}."
    const val dimensionMetadataCommandException_2 = "Dimension {0} does not exist in cube {1}."
    const val dimensionMetadataCommandException_3 = "Dimension {0} is the last dimension of cube {1} and cannot be dropped."
    const val dimensionMetadataCommandException_4 = "Dimension {0} of cube {1} is used by a valid data rule and cannot be dropped."
    const val expressionMetadataContainerException_2 = "Member {0} has no aggregation expression."
    const val fileFormatCheckerException_1 = "The index file {0} is in an old format that is no longer supported."
    const val measureMetadataCommandException_1 = "A measure named {0} already exists in cube {1}."
    const val measureMetadataCommandException_2 = "Cube {0} has no measure named {1}."
    const val MeasureMetadataCommandException_3 = "Failed to delete the files of measure {0} in cube {1}."
    const val measureMetadataCommandException_4 = "Cube {0} holds data, so the measure {1} cannot be added."
    const val memberCollectionException_1 = "Member {0} (id {1}) is added more than once."
    const val memberCollectionException_2 = "No member with the id {0}."
    const val MemberMetadataCommandException_1 = "Unsupported member item type: {0}."
    /**
     * Dimension is argument 0 and member argument 1; the text names the member first.
     */
    const val memberMetadataCommandException_2 = "Member {1} already exists in dimension {0}, or its name is not allowed."
    const val MemberMetadataCommandException_3 = "Member {1} of dimension {0} is referenced by data rows and cannot be dropped."
    const val memberMetadataCommandException_4 = "Member {0} cannot be renamed to {1}; that name already exists."
    const val memberMetadataCommandException_5 = "A member cannot be named null."
    const val memberMetadataCommandException_6 = "Unsupported property: {0}."
    const val memberMetadataCommandException_7 = "Member {0} has the aggregation factor {1}; only plus and minus are allowed here."
    const val MemberMetadataCommandException_8 = "The aggregation shield rule {0} does not exist."
    const val MemberMetadataCommandException_9 = "The member name cannot be changed."
    /**
     * The third argument is the list of members; an IntArray or Array there is shown as its
     * contents, as long as it is not the only argument.
     */
    const val MemberMetadataCommandException_10 = "Members {1} of dimension {0} hold data and cannot be dropped: {2}"
    const val MemberMetadataCommandException_11 = "Cube {0}: member {2} of dimension {1} is used by a valid data rule and cannot be dropped."
    const val memberStorageTypesException_1 = "Unknown member storage type: {0}."
    const val MetadataBuilderCollectionException_1 = "{0} does not exist."
    /**
     * Same reversed order as MetadataCollectionException_4: the container is {0}, the missing name
     * {1}.
     */
    const val MetadataBuilderCollectionException_2 = "{1} does not exist in {0}."
    const val MultiDimensionAggComputingUnitException_2 = "Unsupported aggregation operator: {0}."
    const val PartitionMetadataCommand_1 = "The partition command does not belong to this cube: {0}."
    const val PartitionMetadataCommand_2 = "Not every dimension of a cube can be a partition dimension: {0}."
    const val validDataRuleMetadataCommandException_1 = "Cube {0}: the command holds an item that is not a valid data rule: {1}."
    const val XObjectException_1 = "The value {0} is not an integer."
    /**
     * Two arguments, shown with one space between them.
     */
    const val XObjectException_2 = "The object {0} {1} is referenced more than once or belongs to another session."
    const val XObjectException_3 = "Unsupported value type: {0}."
    // endregion

    // region storages, transactions, security
    const val CubeStorageBasicException_1 = "The file {0} holds {1} rows, but the cube holds {2}."
    const val CubeStorageBasicException_2 = "Cube {0} holds {1} rows, so the new dimension {2} needs a default member."
    /**
     * {2} comes before {1} in the text: the measure row is the third argument, the other columns'
     * row the second.
     */
    const val MeasureValuesListException_1 = "Measure column {0} was stored at row {2}, but the other columns at row {1}."
    const val MetadataXFileDatabaseException_1 = "The server version {0} is older than the version {1} of the data."
    const val olapLockManagerException_1 = "Cube {0} is already open."
    const val cubeRecoveryException_1 = "The cube is locked by another operation."
    const val OlapWorkspaceException_1 = "Cube {0} does not exist."
    const val OlapWorkspaceException_2 = "Recovery needs an empty database, but it already holds cubes."
    /**
     * A Long 1536 shows as "Only 1536 MB", because the value reaches MessageFormat already as
     * text.
     */
    const val OlapWorkspaceException_3 = "Only {0} MB of disk space is left; writing has been stopped."
    const val Position2NumberMapException_1 = "The member {0} has already been given a fixed number."
    const val saveCommandExecutorException_1 = "The save command must name at least one measure."
    const val saveCommandExecutorException_2 = "The fixed dimension {0} is given more than once."
    const val saveCommandExecutorException_3 = "The dimension {0} is given more than once."
    const val saveCommandExecutorException_4 = "The save command must give all {0} dimensions of the cube."
    /**
     * Three counts: dimensions, measures, then the values actually found in the row.
     */
    const val saveCommandExecutorException_5 = "Each row must hold {0} dimension and {1} measure values, but it holds {2}."
    /**
     * {1} sits after the colon, so the second argument carries the cause text.
     */
    const val saveCommandExecutorException_6 = "Failed to read data row {0}: {1}"
    const val saveCommandExecutorException_8 = "Row {0} writes to a dynamically calculated member."
    const val saveCommandExecutorException_9 = "Row {0} is not allowed by the valid data rules."
    const val statusAccessStrategyException_1 = "The server is in the {0} state; this operation is not allowed."
    const val TransactionManagerException_1 = "The transaction is already closed."
    const val TransactionManagerException_2 = "The transaction is no longer active."
    /**
     * {0} is whatever status value could not be mapped; a byte shows as its decimal number.
     */
    const val TranStatusException_1 = "Unknown transaction status: {0}."
    // endregion

    // region computing
    const val AggComputingUnitException_1 = "Unsupported aggregation operator: {0}."
    /**
     * The two operators are shown in the order they are passed.
     */
    const val aggOperatorsException_1 = "The aggregation operators {0} and {1} cannot be combined."
    const val axisException_1 = "The axis has no computing unit."
    const val checkScopeAndExpress_1 = "The expression {0} conflicts with the filter on dimension {1}."
    const val CheckScopeAndExpress_2 = "The factors of {0} do not give a member of dimension {1}."
    const val CollectFactorTask_1 = "The factor {0} is itself a computing target."
    const val computingCommandExecutorException_1 = "Unsupported expression type: {0}."
    const val computingCommandExecutorException_2 = "Unsupported expression type: {0}."
    /**
     * Unlike ComputingLevelException_2, {0} here names the computing unit, not the member.
     */
    const val ComputingLevelException_1 = "The target of the computing unit {0} is computed more than once."
    const val ComputingLevelException_2 = "The member {0} is the target of more than one computing unit."
    const val ComputingLevelException_3 = "Dimension {0}: the factor {1} is also a computing target at the same level."
    /**
     * Dimension first, then the fixed member.
     */
    const val ComputingLevelException_4 = "Dimension {0}: the fixed member {1} is also a computing target at the same level."
    const val computingScopeException_1 = "Member {0} cannot be read without a main dimension."
    const val computingTargetKeyBuilderException_1 = "A fixed target member needs a factor member."
    const val computingTaskBuilderException_1 = "The computing command needs a main measure."
    const val computingTaskBuilderException_2 = "An aggregation expression needs a main dimension."
    /**
     * Carries a reason in {1}; computingTaskException_3 is the variant with no reason.
     */
    const val computingTaskException_1 = "Computing {0} failed: {1}"
    const val computingTaskException_2 = "Computing {0} failed: division by zero."
    const val computingTaskException_3 = "Computing {0} failed."
    const val ExpressionParserException_1 = "{0} cannot be read without a main dimension."
    const val expressionParserException_2 = "Dimension {0} has no member named {1}."
    const val ExpressionParserException_3 = "The expression cannot be parsed: {0}."
    const val ExpressionParserException_4 = "Unsupported element {1} in the expression {0}."
    const val ExpressionParserException_5 = "The expression is empty."
    const val FelObjectBindingException_1 = "{0} is a member name and cannot be used as a variable."
    const val intArrayKeyException_1 = "Index out of range; the key holds {0} values."
    const val multiDimensionAggComputingUnitException_1 = "The aggregation needs a main dimension."
    const val multiDimensionAggComputingUnitException_3 = "The dimension {0} is given on more than one axis."
    const val multiDimensionAggComputingUnitException_4 = "The aggregation has no axis."
    const val multiDimensionAggUnitException_1 = "Only plus and minus factors can be aggregated."
    const val multiDimensionAggUnitException_2 = "The aggregation has no factor."
    const val overrideDataException_1 = "Invalid member reference: {0}."
    const val overrideDataException_2 = "Invalid member reference: {0}."
    const val overrideSingleDataException_1 = "Dimension index out of range; the count is {0}."
    /**
     * Both arguments are counts; a large Long such as 5000000000 prints without grouping
     * separators.
     */
    const val RoaringLongBitSetException_1 = "The number of member combinations {0} exceeds the limit {1}."
    const val ScriptBuiltException_2 = "The function {0} takes one argument."
    /**
     * Three arguments: function name, argument position, expected type.
     */
    const val ScriptBuiltException_3 = "The function {0}: argument {1} must be of type {2}."
    const val ScriptBuiltinException_1 = "Invalid argument for the built-in function: {0} {1}"
    /**
     * Three arguments: writing unit, reading unit, then the shared data.
     */
    const val UnitDependencyMapperContainerException_1 = "The computing unit {0} writes data that the unit {1} reads: {2}."
    const val UnitDependencyMapperContainerException_2 = "The computing units {0} and {1} write to the same data."
    const val UnitDependencyMapperContainerException_3 = "No computing unit computes {0}."
    const val UnitDependencyMapperContainerException_4 = "The computing unit {0} reads part of its own target: {1}."
    const val UnitDependencyMapperContainerException_5 = "The computing unit {0} reads its own target, which only an expression unit may do."
    // endregion

    // region query, data sources, functions
    const val ArrayJsonReaderException_1 = "Each row must hold {0} values; value {1} is missing or not a single value."
    const val ArrayJsonReaderException_2 = "Value {0} cannot be read as {1}: {2}"
    const val ArrayJsonReaderException_3 = "Value {0} is not of type {1}."
    const val ArrayJsonReaderException_4 = "A row holds more than {0} values."
    const val ArrayJsonReaderException_5 = "The data must be an array of rows, each row an array of values."
    const val ArrayJsonReaderException_6 = "Invalid number and text value: {0}."
    const val ArrayJsonReaderException_7 = "The value {0} has no colon after its number."
    /**
     * Same argument layout as mutableCanSetListCombinationException_1: lower bound, upper bound,
     * then the value.
     */
    const val ArrayJsonReaderException_8 = "The value {2} is out of range; it must be between {0} and {1}."
    /**
     * The decimal limit is argument 0 and the value argument 1, the reverse of the order in the
     * text.
     */
    const val ArrayJsonReaderException_9 = "The value {1} has more than {0} decimal places."
    const val DimensionFilterItemException_1 = "The filter dimension must be given."
    const val DimensionFilterItemException_2 = "The filter must list at least one member."
    const val DimensionFilterItemException_3 = "The dimension {0} is filtered more than once."
    const val distinctQueryReaderException_1 = "A distinct query can select only dimensions."
    const val QueryJsonWriterException_1 = "A writer is missing for a selected field."
    const val queryTaskBuilderException_1 = "The filter on dimension {0} lists no member."
    /**
     * Field is {0} and cube is {1}.
     */
    const val queryTaskBuilderException_2 = "Cube {1} has no field named {0}."
    const val SaveCommandInfoException_1 = "Fixed dimensions must be given as pairs of dimension and member."
    const val UnsupportedCommandInfoException = "Unsupported command: {0}."
    const val UnsupportedDataTypeException = "Unsupported data type: {0}."
    const val ValuePairException_1 = "Unsupported value type {0}: {1}."
    const val CubeWorkspaceNullException = "The function needs a cube."
    const val FuntionManagerException_1 = "The function {0} is registered more than once."
    const val FuntionManagerException_2 = "The function {0} does not exist."
    const val FactorFunctionExecutorException_2 = "The path must name at least a dimension."
    const val AggShieldRuleFunctionExecutorDescription = "Gets the aggregation shield rules of the cube."
    const val CubeCountFunctionExecutorDescription = "Gets the number of cubes."
    const val CubeStructureFunctionExecutorDescription = "Gets the structure of the cube: its dimensions and measures."
    const val DBStructureFunctionExecutorDescription = "Gets the structure of the database: its cubes."
    const val DefaultValidDataRuleFunctionExecutorDescription = "Gets the valid data rules of the cube."
    const val DynamicInfoFunctionExecutorDescription = "Tells whether dynamic calculation is enabled."
    const val FactorFunctionExecutorDescription = "Gets the aggregation factors of a member."
    const val FactorFunctionExecutorParam_1 = "The member path: dimension name, then member name."
    /**
     * The descriptions have no placeholders and read the same with or without format.
     */
    const val HealthReportFunctionExecutorDescription = "Gets the health reports of the server."
    const val MetadataNamesFunctionExecutorDescription = "Tells whether a metadata path exists and lists the names below it."
    const val MetadataNamesFunctionExecutorParam_1 = "The metadata path, for example cube.dimension."
    const val MetadataNamesFunctionExecutorParam_2 = "Whether to list the names of the children."
    const val PartitionFunctionExecutorDescription = "Gets the partitions of the cube."
    const val PropertyFunctionExecutorDescription = "Gets the properties of a metadata object."
    const val PropertyFunctionExecutorParam_1 = "The path of the metadata object."
    const val ThreadTracesFunctionExecutor_Description = "Gets the stack traces of the server threads."
    // endregion

    // region backup, replication, tools
    const val BackupUtilExcetion_1 = "The backup record {0} does not exist."
    const val BackupUtilExcetion_2 = "No backup was found to restore from."
    const val BackupUtilExcetion_3 = "The backup is a full backup without redo logs, so the chain of redo logs is broken."
    const val BackupUtilExcetion_4 = "The redo log {0} is missing from the backup."
    const val BackupUtilExcetion_5 = "No backup record for {0}."
    const val controlConfigException_1 = "Failed to read the control file {0}."
    const val cubeRecoveryException_2 = "The backup file header is incomplete."
    const val cubeRecoveryException_3 = "Unknown backup file type: {0}."
    const val cubeRecoveryException_4 = "The compression properties are incomplete."
    const val cubeRecoveryException_5 = "Invalid compression properties."
    const val cubeRecoveryException_6 = "Unsupported backup file version: {0}."
    const val fileToolsException_1 = "File operation failed: {0}"
    const val fileToolsException_2 = "Failed to move the file {0}."
    const val fileToolsException_3 = "Failed to delete the folder {0}."
    const val readedRedoPageException_1 = "Unsupported redo page version: {0}."
    const val RecoveryMixTransactionLogException_1 = "A save command in the log has no data."
    const val RecoveryMixTransactionLogException_2 = "Unsupported command in the log: {0}."
    const val RecoveryMixTransactionLogException_3 = "Failed to read the log entry: {0}"
    const val RecoveryMixTransactionLogException_4 = "Invalid start version {0} for replaying the log."
    const val redoFileException_1 = "The folder of the redo file {0} does not exist."
    const val redoFileException_2 = "There is no next redo file."
    /**
     * Host then port; a port of 8080 passed as an Int shows as "8080".
     */
    const val RedoReceiverException_1 = "Failed to connect to the master at {0}:{1}."
    const val RedoReceiverException_2 = "Unexpected signal on the data connection."
    const val RedoReceiverException_3 = "Unexpected signal on the control connection."
    const val RedoSenderException_1 = "Failed to listen on port {0}."
    const val RedoSenderException_2 = "Data from an unknown slave connection."
    const val RedoSenderException_3 = "The slave has no control connection."
    const val RedoSenderException_4 = "The replication configuration of the slave differs from that of the master."
    /**
     * {0} is the server id shared by both sides.
     */
    const val RedoSenderException_5 = "The slave has the same server id {0} as the master."
    const val RedoSenderException_6 = "A slave with the server id {0} is already connected."
    const val redoTypeException_1 = "Unknown redo type: {0}."
    const val replayCoordinatorException_2 = "The cube with id {0} was not found while replaying."
    /**
     * The id is {0} and the cube name {1}, although the name comes first in the text.
     */
    const val replayCoordinatorException_3 = "The data of cube {1} (id {0}) differs from the master."
    const val replicationManagerException_1 = "Replaying the redo logs failed."
    const val replicationManagerException_2 = "A server cannot be both master and slave."
    const val replicationManagerException_3 = "A backup cannot start in the {0} state."
    /**
     * {0} is the replication state, shown by its toString.
     */
    const val replicationManagerException_4 = "A recovery cannot start in the {0} state."
    const val ReplicationMasterException_1 = "The slave did not acknowledge in time."
    const val ReplicationMasterException_2 = "The database is busy; a full backup cannot start."
    const val ReplicationSlaveException_1 = "The redo log {0} is missing."
    const val seqLogSettingException_1 = "Invalid log file name: {0}."
    const val seqLogSettingException_2 = "Invalid log line: {0}."
    const val SignalTypeException_1 = "Unknown signal type: {0}."
    // endregion

    // region performance statistics
    const val cubeBenchmarkTaskName = "Cube write benchmark"
    const val queryBenchmarkTaskName = "Query benchmark"
    const val computingBenchmarkTaskName = "Computing benchmark"
    const val multiCPUBenchmarkTaskName = "CPU benchmark"
    const val multiIOBenchmarkTaskName = "Disk IO benchmark"
    const val multiMemoryBenchmarkTaskNmae = "Memory benchmark"
    /**
     * Two arguments, free then needed, each shown exactly as passed, with no units added.
     */
    const val notEnoughDiskSpace = "Not enough disk space: {0} free, {1} needed."
    // endregion

    // region StringValidator
    fun getStringValidatorException_1(): String = "The name must not be empty."
    /**
     * The 50 is fixed text; only the rejected name is an argument.
     */
    fun getStringValidatorException_2(): String = "The name {0} is longer than 50 characters."
    fun getStringValidatorException_3(): String = "The name {0} must not contain spaces."
    fun getStringValidatorException_4(): String =
        "The name {0} may only hold letters, digits, and after the first character _ and -."
    /**
     * These getters return a new copy of the same fixed pattern on each call and can be passed to
     * format like the constants.
     */
    fun getStringValidatorException_5(): String = "The name {0} is reserved."
    /**
     * Two arguments: the value, then the expected form.
     */
    fun getStringValidatorException_6(): String = "{0} is not in the form {1}."
    /**
     * {0} is the cube name that failed the match.
     */
    fun getStringValidatorException_7(): String = "The cube {0} does not match."
    // endregion

    /**
     * Fills the placeholders of [key] with [args]. A single array argument is taken as the
     * argument list.
     */
    fun format(key: String, vararg args: Any?): String {
        // A lone Array argument is spread into the argument list, e.g. format(k, arrayOf("a",
        // "b")) fills {0}=a and {1}=b. An IntArray is not an Array<*>, so it stays one value. To
        // pass one Array as {0}, wrap it in a second array or add another argument.
        val values = if (args.size == 1 && args[0] is Array<*>) args[0] as Array<*> else args
        // MessageFormat treats a single quote as the start of quoted text, so an apostrophe in a
        // pattern would vanish and could hide the placeholders after it unless it is doubled. An
        // unbalanced brace throws IllegalArgumentException here.
        val pattern = MessageFormat(key)
        // formatsByArgumentIndex has one entry per index up to the highest placeholder, e.g. 3 for
        // a pattern using {2}, so slots exist both for every value passed and for every
        // placeholder in the pattern.
        val texts = arrayOfNulls<Any>(maxOf(values.size, pattern.formatsByArgumentIndex.size))
        for (i in texts.indices) {
            // Every slot is a String, so MessageFormat applies no number or date format; missing
            // arguments become empty strings rather than the literal "{1}".
            texts[i] = if (i < values.size) toText(values[i]) else ""
        }
        // Values beyond the highest placeholder stay in the array but do not show in the result.
        return pattern.format(texts)
    }

    /**
     * Object arrays are printed deeply, so nested arrays show their contents; IntArray and
     * LongArray show their elements; anything else, null included, goes through toString, and null
     * gives "null".
     */
    private fun toText(value: Any?): String = when (value) {
        is Array<*> -> value.contentDeepToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        else -> value.toString()
    }

    /**
     * Each call builds a new exception whose message is the filled pattern; the caller decides
     * whether to throw it.
     */
    fun getRuntimeException(key: String, vararg args: Any?): RuntimeException = RuntimeException(format(key, *args))

    /**
     * When the second argument is a Throwable, Kotlin picks this more specific overload, so that
     * exception becomes the cause and not a placeholder value.
     */
    fun getRuntimeException(key: String, cause: Throwable, vararg args: Any?): RuntimeException =
        RuntimeException(format(key, *args), cause)

    /**
     * NotSupportedException is the project's own type from common; only its message is set here.
     */
    fun getNotSupportedException(key: String, vararg args: Any?): NotSupportedException =
        NotSupportedException(format(key, *args))

    /**
     * Same filling as format; the index values arrive as ordinary arguments.
     */
    fun getIndexOutOfBoundsException(key: String, vararg args: Any?): IndexOutOfBoundsException =
        IndexOutOfBoundsException(format(key, *args))

    /**
     * Differs from the previous factory only in the exception type it builds.
     */
    fun getArrayIndexOutOfBoundsException(key: String, vararg args: Any?): ArrayIndexOutOfBoundsException =
        ArrayIndexOutOfBoundsException(format(key, *args))

    /**
     * The message is filled like the others; no cause is attached.
     */
    fun getNullPointerException(key: String, vararg args: Any?): NullPointerException =
        NullPointerException(format(key, *args))

    /**
     * Used where bad input should surface as IllegalArgumentException with a filled message.
     */
    fun getIllegalArgumentException(key: String, vararg args: Any?): IllegalArgumentException =
        IllegalArgumentException(format(key, *args))

    // The same factories on a key: Res.key.getRuntimeException(args). Outside Res they need an
    // import of the member, e.g. import kd.bos.olapServer.tools.Res.throwException.

    @JvmName("formatKey")
    fun String.format(vararg args: Any?): String = Res.format(this, *args)

    /**
     * An extension on String inside an object compiles to a method taking the receiver as its
     * first parameter, which would clash with the member of the same name taking (String, vararg).
     * The JvmName keeps the two apart on the JVM; the same applies to the extensions below that
     * carry one.
     */
    @JvmName("runtimeExceptionOf")
    fun String.getRuntimeException(vararg args: Any?): RuntimeException = Res.getRuntimeException(this, *args)

    /**
     * Calls Res explicitly so the member with the key parameter runs, rather than this extension
     * again.
     */
    @JvmName("notSupportedExceptionOf")
    fun String.getNotSupportedException(vararg args: Any?): NotSupportedException =
        Res.getNotSupportedException(this, *args)

    /**
     * Same delegation, giving IndexOutOfBoundsException.
     */
    @JvmName("indexOutOfBoundsExceptionOf")
    fun String.getIndexOutOfBoundsException(vararg args: Any?): IndexOutOfBoundsException =
        Res.getIndexOutOfBoundsException(this, *args)

    /**
     * Returns Nothing, so it can end an expression, e.g. `?: key.throwException(name)`, and the
     * compiler knows that code after it does not run.
     */
    fun String.throwException(vararg args: Any?): Nothing = throw Res.getRuntimeException(this, *args)

    /**
     * A new exception on each read, with no arguments, so every placeholder in the key is left
     * empty.
     */
    val String.runtimeException: RuntimeException get() = Res.getRuntimeException(this)

    /**
     * Same as runtimeException, for IndexOutOfBoundsException; a key with placeholders shows them
     * empty.
     */
    val String.indexOutOfBoundsException: IndexOutOfBoundsException get() = Res.getIndexOutOfBoundsException(this)
}
