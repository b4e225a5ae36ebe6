<?xml version="1.0" encoding="UTF-8"?>
<!-- Melody mode (MoveDirectionToRight != 2), shared by ElvaVo (MusicXML 2.0) and SellaFen (1.0/1.1);
     the other three sheets import it. score-partwise -> braille-score: each measure holds its
     attribute and a full copy of its content in righthand/melody and lefthand/melody. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:strip-space elements="*"/>

  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>

  <!-- title: movement-title, else work-title (work comes first) -->
  <xsl:template match="/score-partwise">
    <braille-score>
      <title><xsl:value-of select="(work/work-title|movement-title)[last()]"/></title>
      <xsl:copy-of select="identification/encoding/supports"/>
      <xsl:apply-templates select="part-list|part"/>
    </braille-score>
  </xsl:template>

  <xsl:template match="measure">
    <measure>
      <xsl:apply-templates select="@*|attributes"/>
      <righthand><melody><xsl:apply-templates select="*[not(self::attributes)]"/></melody></righthand>
      <lefthand><melody><xsl:apply-templates select="*[not(self::attributes)]"/></melody></lefthand>
    </measure>
  </xsl:template>

  <xsl:template match="attributes">
    <attribute><xsl:apply-templates/></attribute>
  </xsl:template>
  <xsl:template match="measure-style"/>

  <!-- key: fifths as the first text, then the number of naturals a cancel asks for -->
  <xsl:template match="key">
    <key><xsl:value-of select="fifths"/><xsl:apply-templates select="cancel"/></key>
  </xsl:template>
  <xsl:template match="cancel">
    <cancel><xsl:value-of select="translate(., '-', '')"/></cancel>
  </xsl:template>

  <xsl:template match="beats|beat-type">
    <xsl:copy><xsl:attribute name="number"><xsl:value-of select="."/></xsl:attribute></xsl:copy>
  </xsl:template>

  <!-- clef: the sign as the first text, then sign/line as given -->
  <xsl:template match="clef">
    <clef><xsl:copy-of select="@*"/><xsl:value-of select="sign"/><xsl:copy-of select="*"/></clef>
  </xsl:template>

  <!-- note: type first, pitch and notations unwrapped, tie stop and notehead dropped; a rest in a
       multi-measure rest ends with its count -->
  <xsl:template match="note">
    <note>
      <xsl:apply-templates select="@*|type"/>
      <xsl:apply-templates select="*[not(self::type)]"/>
      <xsl:if test="rest"><xsl:copy-of select="../attributes/measure-style/multiple-rest"/></xsl:if>
    </note>
  </xsl:template>
  <xsl:template match="pitch|notations"><xsl:apply-templates/></xsl:template>
  <xsl:template match="tie[@type='stop']|notehead"/>
  <xsl:template match="time-modification">
    <time-modification><xsl:value-of select="actual-notes"/></time-modification>
  </xsl:template>
  <xsl:template match="lyric[not(@number)]">
    <lyric number="1"><xsl:apply-templates select="@*|node()"/></lyric>
  </xsl:template>

  <!-- barline: repeat-forward/-backward; an ending follows it, where the ending starts -->
  <xsl:template match="barline">
    <xsl:copy><xsl:apply-templates select="@*|*[not(self::ending)]"/></xsl:copy>
    <xsl:apply-templates select="ending[@type='start']"/>
  </xsl:template>
  <xsl:template match="repeat">
    <xsl:element name="repeat-{@direction}"/>
  </xsl:template>

  <!-- direction: a newline as the first child, then the direction-type content;
       words become word-full, pedal pedal-start/-stop -->
  <xsl:template match="direction">
    <direction><xsl:apply-templates select="@*"/><xsl:text>&#10;</xsl:text><xsl:apply-templates/></direction>
  </xsl:template>
  <xsl:template match="direction-type"><xsl:apply-templates/></xsl:template>
  <xsl:template match="words">
    <word-full><xsl:apply-templates select="@*|node()"/></word-full>
  </xsl:template>
  <xsl:template match="pedal">
    <xsl:element name="pedal-{@type}"/>
  </xsl:template>
</xsl:stylesheet>
