<?xml version="1.0" encoding="UTF-8"?>
<!-- Melody mode with MoveDirectionToRight == 2 (the default), shared by ElvaVo and SellaFen:
     tenzi9n57mp14_lyric.xsl without dynamics (the dictionary would still print sfz). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="tenzi9n57mp14_lyric.xsl"/>
  <xsl:template match="dynamics"/>
</xsl:stylesheet>
