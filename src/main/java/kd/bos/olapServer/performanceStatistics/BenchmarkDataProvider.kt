/*
 * Builds a throwaway benchmark OLAP cube on disk and hands out ready-made commands to run against
 * it. The constructor generates member names for thirteen dimensions and renders them into JSON.
 * It writes index.json and cubeBenchmarkTest/cube.json under benchmarkPath, reads that metadata
 * back, and opens an OlapWorkspace and the cube's CubeWorkspace. Three getters build their query,
 * aggregation and formula command lists on first call, cache them, and pick members by array
 * index. close shuts the two workspaces and deletes the written files, so construction and close
 * bracket every use of the commands.
 */
package kd.bos.olapServer.performanceStatistics

import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.util.UUID

import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.dataSources.AggExpression
import kd.bos.olapServer.dataSources.ComputingCommandInfo
import kd.bos.olapServer.dataSources.DimensionFilterItem
import kd.bos.olapServer.dataSources.FelLambdaExpression
import kd.bos.olapServer.dataSources.SelectCommandInfo
import kd.bos.olapServer.metadata.Cube
import kd.bos.olapServer.metadata.OlapMetadata
import kd.bos.olapServer.storages.CubeWorkspace
import kd.bos.olapServer.storages.OlapWorkspace
import kd.bos.olapServer.tools.FileTools

class BenchmarkDataProvider(benchmarkPath: String) : Closeable {

    /**
     * One name ties together the "cubes" entry in index.json, the cube's directory, the "name" in
     * cube.json and the workspace lookup, so all four stay in step only through this field.
     */
    private val _cubeName: String;

    // 创建包含多个维度，每个维度都有多个成员的BenchmarkTest模型，该模型最终会落盘到指定目录,并在测试完成后删除
    val benchmarkPath: String
    /**
     * The workspaces are opened at the end of init from the files just written, and close releases
     * them.
     */
    val olapWorkspace: OlapWorkspace
    val cubeWorkspace: CubeWorkspace
    val cube: Cube
    /**
     * The getters address members by position (for example accounts[32] and entities 0..49), so
     * shrinking an array below those indices makes sliceArray or indexing throw.
     */
    val accounts: Array<String>
    val entities: Array<String>
    val years: Array<String>
    val periods: Array<String>
    val scenarios: Array<String>
    val process: Array<String>
    val currencies: Array<String>
    val auditTrails: Array<String>
    val changeTypes: Array<String>
    val internalCompanys: Array<String>
    val multiGAAPs: Array<String>
    val dataSorts: Array<String>
    val versions: Array<String>

    /**
     * Must equal the single measure declared in measureJson, because the computing commands name
     * the measure by this string and not via cube.measures.
     */
    private val _mainMeaName = "FMONEY";
    /**
     * Filled on the first call to the matching getter and returned as the same mutable instance on
     * every later call.
     */
    private val _selectCommandInfos = mutableListOf<SelectCommandInfo>();
    private val _computingCommandInfos = mutableListOf<ComputingCommandInfo>();
    private val _computingFelCommandInfos = mutableListOf<ComputingCommandInfo>()
    /**
     * Cleared only after every close step succeeds, so a second close is a no-op, while a close
     * that threw can be retried.
     */
    private var _closeProvider: Boolean = true;

    init {
        this.benchmarkPath = benchmarkPath;
        _cubeName = "cubeBenchmarkTest";

        // Account has 10000 members, Entity 1000 and InternalCompany 5000; periods run M_M0..M_M11
        // because the lambda index starts at 0.
        accounts = Array(10000) { "account$it" }
        entities = Array(1000) { "entity$it" }
        years = arrayOf("FY2018", "FY2019", "FY2020", "FY2021", "FY2022")
        periods = Array(12) { "M_M$it" }
        scenarios = arrayOf("QRpt", "FRpt")
        process = arrayOf("CC", "EJE", "EICA", "EIT")
        currencies = arrayOf("EC", "PC", "CNY", "HKD", "USD");
        auditTrails = arrayOf("ATTotal", "DataCollection", "EntityInput", "ADJE", "CWP")
        changeTypes = arrayOf("EndingBalance", "YTD", "CurrentPeriod", "BBOY", "BFLY")
        internalCompanys = Array(5000) { "internalCompany$it" };
        multiGAAPs = arrayOf("PRCGAAP", "HKGAAP");
        dataSorts = arrayOf("Budget", "CRate");
        versions = arrayOf("V1", "V2");


        // Root catalogue listing the single cube; OlapMetadata.ReadFrom is later pointed at the
        // same directory.
        val indexJson = """
            {
                "cubes":["$_cubeName"]
            }
            """;

        // Every dimension uses this shape; only name, continuousData and dataFormat vary. Year,
        // Period, Scenario and Currency are continuous with "rk", and the rest use "dk".
        val accountsJson = """{
            "name": "Account",
            "defaultMemberName": "",
            "continuousData": false,
            "dataFormat": "dk",
            "indexFormat": "mv3",
            "allowNull": false,
            "members":[${joinMembers(accounts)}]
        }""";

        val entityJson = """{
		"name": "Entity",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(entities)}]
	}""";

        val yearJson = """{
		"name": "Year",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(years)}]
	}""";

        val periodJson = """{
		"name": "Period",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(periods)}]
	}""";

        val scenarioJson = """{
		"name": "Scenario",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(scenarios)}]
	}""";

        val processJson = """{
		"name": "Process",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(process)}]
	}""";

        val currencyJson = """{
		"name": "Currency",
		"defaultMemberName": "",
		"continuousData": true,
		"dataFormat": "rk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(currencies)}]
	}""";

        val auditTrailJson = """{
		"name": "AuditTrail",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(auditTrails)}]
	}""";

        val changeTypeJson = """{
		"name": "ChangeType",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(changeTypes)}]
	}""";

        val internalCompanyJson = """{
		"name": "InternalCompany",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(internalCompanys)}]
	}""";

        val multiGAAPJson = """{
		"name": "MultiGAAP",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(multiGAAPs)}]
	}""";

        val dataSortJson = """{
		"name": "DataSort",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(dataSorts)}]
	}""";

        val versionJson = """{
		"name": "Version",
		"defaultMemberName": "",
		"continuousData": false,
		"dataFormat": "dk",
		"indexFormat": "mv3",
		"allowNull": false,
		"members":[${joinMembers(versions)}]
	}""";

        // Starts with a bare key, not a brace, because it is spliced into totalJson after the
        // dimensions array's trailing comma.
        val measureJson = """
       "measures": [{
		"name": "FMONEY",
		"dataType": "object",
		"allowNull": true,
		"dataFormat": "object",
		"isList": false
	}]""";

        // Leading comma joins it after the measures array; the cube is partitioned by Year and
        // Period.
        val partitionsJson = """,
            "partition":{
            "type" : "dimensionPartition.v1",
            "dimensions" : ["Year", "Period"]
        }
        """

        // The fragments are concatenated in a fixed order; moving the comma-bearing pieces breaks
        // the JSON object.
        val totalJson = """
		   {
			"name": "$_cubeName",
			"dimensions":[$accountsJson,
			$entityJson,
			$yearJson,
			$periodJson,
			$scenarioJson,
			$processJson,
			$currencyJson,
			$auditTrailJson,
			$changeTypeJson,
			$internalCompanyJson,
			$multiGAAPJson,
			$dataSortJson,
			$versionJson
			],
			$measureJson
            $partitionsJson
		   }
		""";

        // Files.write creates or truncates index.json but does not create directories, so
        // benchmarkPath must already exist; the single list element is written as one line.
        Files.write(Paths.get(this.benchmarkPath, "index.json"), listOf(indexJson));

        val cubePaths = Paths.get(this.benchmarkPath, _cubeName);
        // mkdirs also creates missing parents, and its result is ignored, so an already existing
        // cube directory is accepted.
        cubePaths.toFile().mkdirs();
        Files.write(Paths.get(cubePaths.toString(), "cube.json"), listOf(totalJson));

        // Must run after both files are written, because the workspaces are built from what is on
        // disk.
        val olapMetadata = OlapMetadata.ReadFrom(this.benchmarkPath);
        this.olapWorkspace = OlapWorkspace(olapMetadata, this.benchmarkPath);
        this.cubeWorkspace = this.olapWorkspace.getCubeWorkspace(_cubeName);
        this.cube = this.cubeWorkspace.metadata;
    }

    /**
     * Emits comma-separated member objects with a fresh random UUID each, so ids differ on every
     * construction. For ["V1","V2"] it yields {"name": "V1","id": "…"},{"name": "V2","id": "…"},
     * and an empty array yields "", giving "members":[].
     */
    private fun joinMembers(names: Array<String>): String {
        val sb = StringBuilder();
        for (name in names) {
            if (sb.isNotEmpty())
                sb.append(",");
            sb.append("{\"name\": \"$name\",\"id\": \"${UUID.randomUUID()}\"}");
        }

        return sb.toString();
    }

    /**
     * 获取用于测试数据查询的SelectCommandInfo实例列表
     */
    fun getSelectCommandInfos(): List<SelectCommandInfo> {

        // Built only while the cache is empty, so later calls return the same 50 commands.
        if (_selectCommandInfos.isEmpty()) {
            val measureName = cube.measures[0].name;
            // One command per entity, entity0 through entity49; the range end is exclusive.
            for (entityMember in entities.sliceArray(0 until 50)) {
                val selectCommand = SelectCommandInfo();
                // Results are grouped by Process, Account and InternalCompany.
                selectCommand.addDims(*arrayOf("Process", "Account", "InternalCompany"));
                // Every other dimension is pinned to the first member of its list, e.g. Year to
                // FY2018, Period to M_M0 and Scenario to QRpt. Process and InternalCompany get no
                // filter and span all their members.
                for (dim in cube.dimensions) {
                    if (dim.name == "Account" || dim.name == "Process" || dim.name == "Entity" || dim.name == "InternalCompany")
                        continue;

                    selectCommand.addFilter(dim.name, dim.members[0].name);
                }

                // 100 accounts, account100 through account199.
                selectCommand.addFilter("Account", *accounts.sliceArray(100 until 200));
                selectCommand.addFilter("Entity", entityMember);
                // cube.measures[0] is FMONEY, since cube.json declares only that measure.
                selectCommand.addMeasures(*arrayOf(measureName));
                _selectCommandInfos.add(selectCommand);
            }
        }

        return _selectCommandInfos;
    }

    /**
     * 获取用于测试数据结算的ComputingCommandInfo实例列表
     */
    fun getComputingCommandInfos(): List<ComputingCommandInfo> {
        if (_computingCommandInfos.isEmpty()) {
            // The one list is assigned by reference to all five commands, so changing one
            // command's filter changes all of them. It selects entity0..entity9, FY2018, M_M0 and
            // M_M1, and the first member of the other listed dimensions.
            val filter1 = mutableListOf<DimensionFilterItem>();
            DimensionFilterItem.addFilter(filter1, "Entity", entities.sliceArray(0 until 10));
            DimensionFilterItem.addFilter(filter1, "Year", arrayOf(years[0]));
            DimensionFilterItem.addFilter(filter1, "Period", arrayOf(periods[0], periods[1]))
            DimensionFilterItem.addFilter(filter1, "Scenario", arrayOf(scenarios[0]))
            DimensionFilterItem.addFilter(filter1, "Currency", arrayOf(currencies[0]))
            DimensionFilterItem.addFilter(filter1, "AuditTrail", arrayOf(auditTrails[0]))
            DimensionFilterItem.addFilter(filter1, "ChangeType", arrayOf(changeTypes[0]))
            DimensionFilterItem.addFilter(filter1, "MultiGAAP", arrayOf(multiGAAPs[0]))
            DimensionFilterItem.addFilter(filter1, "DataSort", arrayOf(dataSorts[0]))
            DimensionFilterItem.addFilter(filter1, "Version", arrayOf(versions[0]))
            // Each command covers 21 consecutive accounts: the first becomes the expression's left
            // side and the next 20 its operands, e.g. account0 from account1..account20.
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.sliceArray(0 until 21), filter1))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.sliceArray(1000 until 1021), filter1))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.sliceArray(2000 until 2021), filter1))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.sliceArray(3000 until 3021), filter1))
            _computingCommandInfos.add(createAggComputingCommand("Account", accounts.sliceArray(4000 until 4021), filter1))
        }
        return _computingCommandInfos;
    }

    /**
     * 获取用于测试公式的ComputingCommandInfo实例列表
     */
    fun getComputingFelCommandInfos(): List<ComputingCommandInfo> {
        if (_computingFelCommandInfos.isEmpty()) {
            // Unlike the aggregation filter, this one covers 20 entities and a single period, and
            // it leaves Scenario unfiltered.
            val filter = mutableListOf<DimensionFilterItem>()
            DimensionFilterItem.addFilter(filter, "Entity", entities.sliceArray(0 until 20))
            DimensionFilterItem.addFilter(filter, "Year", arrayOf(years[0]))
            DimensionFilterItem.addFilter(filter, "Period", arrayOf(periods[0]))
            DimensionFilterItem.addFilter(filter, "Currency", arrayOf(currencies[0]))
            DimensionFilterItem.addFilter(filter, "AuditTrail", arrayOf(auditTrails[0]))
            DimensionFilterItem.addFilter(filter, "ChangeType", arrayOf(changeTypes[0]))
            DimensionFilterItem.addFilter(filter, "MultiGAAP", arrayOf(multiGAAPs[0]))
            DimensionFilterItem.addFilter(filter, "DataSort", arrayOf(dataSorts[0]))
            DimensionFilterItem.addFilter(filter, "Version", arrayOf(versions[0]))

            var left = accounts[10]
            // Sets account10 to account12/account11, or to 0 when account11 is 0, which avoids a
            // division by zero. The two commands below repeat this at offsets 20 and 30.
            var exp = "v('Account.${accounts[11]}')==0?0:v('Account.${accounts[12]}')/v('Account.${accounts[11]}')"
            _computingFelCommandInfos.add(createFelComputingCommand("Account", left, exp, filter))

            left = accounts[20]
            exp = "v('Account.${accounts[21]}')==0?0:v('Account.${accounts[22]}')/v('Account.${accounts[21]}')"
            _computingFelCommandInfos.add(createFelComputingCommand("Account", left, exp, filter))

            left = accounts[30]
            exp = "v('Account.${accounts[31]}')==0?0:v('Account.${accounts[32]}')/v('Account.${accounts[31]}')"
            _computingFelCommandInfos.add(createFelComputingCommand("Account", left, exp, filter))
        }
        return _computingFelCommandInfos
    }

    /**
     * Wraps exactly one FelLambdaExpression on the FMONEY measure; the filter list is stored, not
     * copied.
     */
    private fun createFelComputingCommand(mainDimension: String,
                                          left: String,
                                          expression: String,
                                          filterList: MutableList<DimensionFilterItem>): ComputingCommandInfo {
        val cmd = ComputingCommandInfo()
        cmd.mainDimName = mainDimension
        cmd.mainMeaName = _mainMeaName
        cmd.filter = filterList
        val exp = FelLambdaExpression()
        exp.expressLeft = left
        exp.expression = expression
        cmd.addExpression(exp)
        return cmd
    }

    /**
     * memberArray[0] becomes the left side and must exist, so an empty array throws; a one-element
     * array yields an expression with no operands.
     */
    private fun createAggComputingCommand(aggDimension: String, memberArray: Array<String>, filterList: MutableList<DimensionFilterItem>): ComputingCommandInfo {
        val command = ComputingCommandInfo();
        command.mainDimName = aggDimension;
        command.mainMeaName = _mainMeaName;
        command.filter = filterList;

        val expressionItem = AggExpression();
        expressionItem.expressLeft = memberArray[0];
        val endIndex = memberArray.size;
        for (j in 1 until endIndex) {
            expressionItem.add(memberArray[j])
        }

        command.expressionItems.add(expressionItem)
        return command;
    }

    /**
     * Removes only what init wrote; benchmarkPath itself is left in place.
     */
    private fun deleteCubeData() {
        FileTools.deleteDir(File(Paths.get(this.benchmarkPath, _cubeName).toString()));
        File(Paths.get(this.benchmarkPath, "index.json").toString()).delete();
    }

    override fun close() {
        // The cube workspace is closed before its parent workspace, and files are deleted only
        // after both are closed.
        if (this._closeProvider) {
            cubeWorkspace.close();
            olapWorkspace.close();
            deleteCubeData();
            _closeProvider = false;
        }
    }
}
