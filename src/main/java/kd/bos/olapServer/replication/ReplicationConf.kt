/*
 * Saves replication settings to an XML file and reads them back, in three groups: node, master and
 * slave. save streams SAX events through a TransformerHandler and writes a config root with node,
 * master and slave children. Each of these children is filled by its own write helper, which emits
 * leaf elements through writeNode. read parses a file with SAXParserHandler, which fills a default
 * ReplicationConf by matching leaf element names, so any element missing from the file keeps its
 * constructor default. checkValid stands apart and only checks that the two directory paths exist.
 */
package kd.bos.olapServer.replication

import java.io.File
import java.io.FileOutputStream
import javax.xml.XMLConstants
import javax.xml.parsers.SAXParserFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.sax.SAXTransformerFactory
import javax.xml.transform.sax.TransformerHandler
import javax.xml.transform.stream.StreamResult
import kd.bos.olapServer.common.Paths
import kd.bos.olapServer.tools.Res
import org.xml.sax.helpers.DefaultHandler

/**
 * The three groups are created with defaults and then changed in place by the parser; the group
 * references themselves never change.
 */
class ReplicationConf(
        val _node: NodeConfig = NodeConfig(),
        val _master: MasterConfig = MasterConfig(),
        val _slave: SlaveConfig = SlaveConfig()
) {
    /**
     * These defaults stay in force when read finds no matching element; redoPath and backupPath
     * default to the process working directory.
     */
    class NodeConfig(
            var serverID: Int = 0,
            var redoPath: String = System.getProperty("user.dir"),
            var redoKeepSegments: Int = 2,
            var enableStat: Boolean = true,
            var vip: String = "172.20.158.200",
            var backupPath: String = System.getProperty("user.dir")
    )

    class MasterConfig(
            var masterReplication: Boolean = true,
            var bindPort: Int = 9999,
            var synSlavesID: ArrayList<Byte> = ArrayList(),
            var enableWriteDisk: Boolean = true
    )

    class SlaveConfig(
            var slaveReplication: Boolean = false,
            var host: String = "127.0.0.1",
            var port: Int = 9998
    )

    /**
     * Checks redoPath before backupPath and throws at the first path that does not exist; no other
     * field is validated.
     */
    fun checkValid() {
        if (!Paths.get(_node.redoPath).toFile().exists())
            throw Res.getRuntimeException("redopath ${_node.redoPath} is not exists")
        if (!Paths.get(_node.backupPath).toFile().exists())
            throw Res.getRuntimeException("backupPath ${_node.backupPath} path is not exists")
    }

    fun save(file: File) {
        val transformerFactory = SAXTransformerFactory.newInstance() as SAXTransformerFactory
        //防止xxe攻击
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
        transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "")
        // With no stylesheet given, the handler's transformer is an identity transform that copies
        // the SAX events straight to the result.
        val transformerHandler = transformerFactory.newTransformerHandler()
        val transformer = transformerHandler.transformer
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")//是否换行
        // Opening the FileOutputStream truncates any existing file before the new XML is written.
        val fos = FileOutputStream(file)
        val result = StreamResult(fos)
        transformerHandler.setResult(result)
        transformerHandler.startDocument()
        // Attributes are null because every value is written as element text, not as attributes.
        transformerHandler.startElement("", "", "config", null)
        this.writeNodeConfig(transformerHandler)
        this.writeMasterConfig(transformerHandler)
        this.writeSlaveConfig(transformerHandler)
        transformerHandler.endElement("", "", "config")
        transformerHandler.endDocument()
        fos.close()
    }

    /**
     * backupPath is not written in this group but under slave; the parser ignores parent elements,
     * so it still loads into _node.
     */
    private fun writeNodeConfig(handler: TransformerHandler) {
        var content = ""
        handler.startElement("", "", "node", null)

        //add serverId
        content = _node.serverID.toString()
        writeNode(handler, "serverId", content)

        //add redoPath
        content = _node.redoPath
        writeNode(handler, "redoPath", content)

        //add keepsegments
        content = _node.redoKeepSegments.toString()
        writeNode(handler, "redoKeepSegments", content)

        //add enableStat
        content = _node.enableStat.toString()
        writeNode(handler, "enableStat", content)

        //add vip
        content = _node.vip
        writeNode(handler, "vip", content)
        handler.endElement("", "", "node")
    }

    private fun writeMasterConfig(handler: TransformerHandler) {
        var content = ""
        handler.startElement("", "", "master", null)

        //add bindPort
        content = _master.bindPort.toString()
        writeNode(handler, "bindPort", content)

        //add enablewritedisk
        content = _master.enableWriteDisk.toString()
        writeNode(handler, "enableWriteDisk", content)

        //add synSlavesID
        for (element in _master.synSlavesID) {
            content = element.toString()
            writeNode(handler, "synSlavesID", content)
        }

        //add masterReplication
        content = _master.masterReplication.toString()
        writeNode(handler, "masterReplication", content)

        handler.endElement("", "", "master")
    }

    private fun writeSlaveConfig(handler: TransformerHandler) {
        var content = ""
        handler.startElement("", "", "slave", null)

        //add slaveReplication
        content = _slave.slaveReplication.toString()
        writeNode(handler, "slaveReplication", content)

        //add host
        content = _slave.host
        writeNode(handler, "host", content)

        //add port
        content = _slave.port.toString()
        writeNode(handler, "port", content)

        //add backup
        content = _node.backupPath
        writeNode(handler, "backupPath", content)
        handler.endElement("", "", "slave")
    }

    /**
     * Each value becomes a leaf element whose text is the whole content string, passed as a char
     * array from offset 0.
     */
    private fun writeNode(handler: TransformerHandler, nodeName: String, content: String) {
        handler.startElement("", "", nodeName, null)
        val cs = content.toCharArray()
        val charArrayWriter = content.toCharArray()
        handler.characters(cs, 0, charArrayWriter.size)
        handler.endElement("", "", nodeName)
    }

    companion object {
        /**
         * Starts from a default ReplicationConf, so missing elements keep their defaults and
         * synSlavesID entries are appended to an empty list. Parse errors and malformed numbers
         * propagate as exceptions.
         */
        fun read(file: File): ReplicationConf {
            val sAXParserFactory = SAXParserFactory.newInstance()
            //防止xxe攻击
            sAXParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
            sAXParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
            val sAXParser = sAXParserFactory.newSAXParser()
            val config = ReplicationConf()
            sAXParser.parse(file, SAXParserHandler(config))
            return config
        }
    }

    class SAXParserHandler(private val config: ReplicationConf) : DefaultHandler() {
        /**
         * Holds the trimmed text from the most recent characters callback, which endElement then
         * assigns to the matching field.
         */
        var trim = ""

        override fun characters(ch: CharArray?, start: Int, length: Int) {
            super.characters(ch, start, length)
            val content = String(ch!!, start, length)
            trim = content.trim()
        }

        override fun endElement(uri: String?, localName: String?, qName: String?) {
            super.endElement(uri, localName, qName)
            // Matching uses qName alone, so the node, master and slave parents make no difference
            // and unknown names such as config are ignored. Numeric fields use toInt and throw
            // NumberFormatException on non-numeric text. Boolean fields use toBoolean, so "TRUE"
            // gives true and anything other than true, ignoring case, gives false. For example,
            // <synSlavesID>3</synSlavesID> appends the byte 3.
            when (qName) {
                "serverId" -> config._node.serverID = trim.toInt()
                "enableStat" -> config._node.enableStat = trim.toBoolean()
                "bindPort" -> config._master.bindPort = trim.toInt()
                "masterReplication" -> config._master.masterReplication = trim.toBoolean()
                "enableWriteDisk" -> config._master.enableWriteDisk = trim.toBoolean()
                "redoKeepSegments" -> config._node.redoKeepSegments = trim.toInt()
                "port" -> config._slave.port = trim.toInt()
                "host" -> config._slave.host = trim
                "vip" -> config._node.vip = trim

                "slaveReplication" -> config._slave.slaveReplication = trim.toBoolean()
                "synSlavesID" -> config._master.synSlavesID.add(trim.toByte())
                "redoPath" -> config._node.redoPath = trim
                "backupPath" -> config._node.backupPath = trim
            }
        }
    }

}
