<?xml version="1.0" encoding="UTF-8"?>
<!-- ElvaVo voice mode (TypeMelody > 4): tenzi9n57mp14_lyric.xsl, but a measure's content goes to
     tmp-melody beside empty righthand/lefthand, for StructureVoiceTransform to sort by voice. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="tenzi9n57mp14_lyric.xsl"/>
  <xsl:template match="measure">
    <measure>
      <xsl:apply-templates select="@*|attributes"/>
      <righthand/>
      <lefthand/>
      <tmp-melody><xsl:apply-templates select="*[not(self::attributes)]"/></tmp-melody>
    </measure>
  </xsl:template>
</xsl:stylesheet>
